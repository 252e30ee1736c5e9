package org.prilelix.packagesearch

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Grid cell content for an unavailable app; system apps may be enabled when allowed.
internal class UnavailableAppItemContent(
    private val items: List<AppDetails>,
    private val canEnableSystemAppsState: MutableState<Boolean>,
    private val viewModel: AppInfoViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val appDetails = items[index]
        // Enabling is offered only when the shared flag is true and the app is a system app.
        // Reading the state's value here recomposes the cell when the flag changes.
        UnavailableAppItem(
            appDetails,
            canEnableSystemAppsState.value &&
                appDetails.appInfo.isSystemApp,
            EnableSystemAppAction(appDetails, viewModel, context),
        )
    }
}
