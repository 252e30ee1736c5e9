/*
 * Holds the managed config entries, an optional error string and the app detail view model, and
 * shows them as a single lazy-list entry through ManagedConfigCard.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.prilelix.packagesearch.ManagedConfigItem
import org.prilelix.packagesearch.viewmodels.AppDetailViewModel

class ManagedConfigsItem(
    private val managedConfigs: List<ManagedConfigItem>,
    private val managedConfigsError: String?,
    private val appDetailViewModel: AppDetailViewModel
) {
    /**
     * Being a LazyItemScope extension, Item can only be called from inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Item() {
        ManagedConfigCard(
            managedConfigs = managedConfigs,
            managedConfigsError = managedConfigsError,
            appDetailViewModel = appDetailViewModel
        )
    }
}
