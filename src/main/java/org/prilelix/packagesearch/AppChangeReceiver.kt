/*
 * Reacts to package broadcasts by showing a short toast that names the affected package, then
 * calls the supplied callback so its owner can refresh.
 */
package org.prilelix.packagesearch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

class AppChangeReceiver(
    private val onAppChanged: () -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // For package broadcasts the data URI has the form package:name, so the scheme-specific
        // part is the package name; it is null if the intent carries no data.
        val packageName = intent.data?.schemeSpecificPart
        val isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)

        val toastMessage = when (action) {
            Intent.ACTION_PACKAGE_ADDED -> {
                if (isReplacing) context.getString(R.string.intent_package_updated, packageName)
                else context.getString(R.string.intent_package_added, packageName)
            }
            Intent.ACTION_PACKAGE_REMOVED -> {
                // A replacement sends REMOVED and then ADDED, both with EXTRA_REPLACING set, so
                // only the ADDED broadcast shows a toast, reported as an update.
                if (!isReplacing) context.getString(R.string.intent_package_removed, packageName)
                else null // no toast while the package is being replaced
            }
            Intent.ACTION_PACKAGE_CHANGED -> {
                context.getString(R.string.intent_package_changed, packageName)
            }
            else -> context.getString(R.string.intent_package_action, action, packageName)
        }

        if (toastMessage != null) {
            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
        }

        // Runs for every action, even when no toast is shown.
        onAppChanged()
    }
}
