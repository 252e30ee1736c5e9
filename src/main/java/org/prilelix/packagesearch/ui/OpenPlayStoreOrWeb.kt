package org.prilelix.packagesearch.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import org.prilelix.packagesearch.R

/**
 * Opens a package's store page: in a store app when the device has one, else in a browser, else
 * says that nothing can open it.
 */
fun openPlayStoreOrWeb(context: Context, packageId: String) {
    val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageId"))
    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageId"))
    // The store link is tried first. resolveActivity is null when nothing handles it, so the web
    // link is used only without a store app.
    val intent = listOf(storeIntent, webIntent).firstOrNull { it.resolveActivity(context.packageManager) != null }
    if (intent != null) {
        // NEW_TASK lets a non-activity context start the activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } else {
        // Reached only when neither link resolves.
        Toast.makeText(context, context.getString(R.string.toast_no_browser), Toast.LENGTH_SHORT).show()
    }
}
