/*
 * Creates a new Compose string state starting empty; every call yields an independent holder.
 */
package org.prilelix.packagesearch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object SearchQueryInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf(
        ""
    )
}
