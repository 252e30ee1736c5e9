/*
 * Creates a new Compose boolean state starting at false; each call returns a separate object.
 */
package org.prilelix.packagesearch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object IsSearchActiveInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(
        false
    )
}
