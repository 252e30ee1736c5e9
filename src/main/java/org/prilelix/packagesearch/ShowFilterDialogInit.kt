/*
 * Creates a new Compose boolean state starting at false; OpenFilterDialogAction sets a flag of
 * this kind to true.
 */
package org.prilelix.packagesearch

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object ShowFilterDialogInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(
        false
    )
}
