/*
 * Draws one row for an unavailable app and wires its enable action to the view model. The enable
 * option is offered only when canEnableSystemApps is true and the app is a system app. A click
 * logs the package name, then calls viewModel.enableSystemApp, and shows an error toast if the
 * callback reports false.
 */
package org.prilelix.packagesearch

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ListUnavailableItemContent(
    private val items: List<AppDetails>,
    private val canEnableSystemApps: MutableState<Boolean>,
    private val viewModel: AppInfoViewModel,
    private val context: Context,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val appDetails = items[index]
        UnavailableAppItem(appDetails,
            enableAvailable = canEnableSystemApps.value && appDetails.appInfo.isSystemApp
        ) {
            Log.d(
                "UnavailableAppItem",
                "Enable clicked for ${appDetails.appInfo.packageName}"
            )
            viewModel.enableSystemApp(appDetails.appInfo.packageName) {
                // Only a false result gives the user feedback; a true result shows nothing.
                if (!it) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.alert_enable_system_app_error_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

}
