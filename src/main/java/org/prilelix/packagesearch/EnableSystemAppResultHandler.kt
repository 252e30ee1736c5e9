package org.prilelix.packagesearch

import android.content.Context
import android.widget.Toast

/**
 * Reports only failure; a successful enable shows nothing, as the list itself updates.
 */
internal class EnableSystemAppResultHandler(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success) {
            Toast.makeText(
                context,
                context.getString(R.string.alert_enable_system_app_error_toast),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
