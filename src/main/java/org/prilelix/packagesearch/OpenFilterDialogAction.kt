/*
 * Sets the shared flag to true, so Compose code reading that state recomposes.
 */
package org.prilelix.packagesearch

import androidx.compose.runtime.MutableState

class OpenFilterDialogAction(
    private val showFilterDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFilterDialog.value = true
    }
}
