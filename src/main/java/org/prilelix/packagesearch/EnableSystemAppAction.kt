package org.prilelix.packagesearch

import android.content.Context
import android.util.Log

internal class EnableSystemAppAction(
    private val appDetails: AppDetails,
    private val viewModel: AppInfoViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        Log.d(
            "UnavailableAppItem",
            "Enable clicked for ${appDetails.appInfo.packageName}",
        )
        // The result handler keeps the context so that it can show a toast if enabling fails.
        viewModel.enableSystemApp(
            appDetails.appInfo.packageName,
            EnableSystemAppResultHandler(context),
        )
    }
}
