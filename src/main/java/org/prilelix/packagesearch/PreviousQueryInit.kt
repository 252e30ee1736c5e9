/*
 * Creates a new Compose string state starting empty; each call returns a separate state object.
 */
package org.prilelix.packagesearch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object PreviousQueryInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(
        ""
    )
}
