/*
 * Draws one installed app as a card with its icon, name, package, version, target and minimum
 * Android versions, and an error-coloured mark when the app is disabled. Tapping the card starts
 * AppDetailActivity with the package name under the "PACKAGE_NAME" extra. AppIcon turns the app's
 * drawable into a bitmap once for each drawable, and UnavailableAppItem uses it as well.
 */
package org.prilelix.packagesearch

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import org.prilelix.packagesearch.ui.AppDetailActivity
import org.prilelix.packagesearch.ui.apiLevelToAndroidVersion

/**
 * One installed app in the list or grid; a tap opens its details.
 */
@Composable
fun AppItem(appDetails: AppDetails, androidVersionLabels: Map<Int, String>) {
    // Read here during composition, because LocalContext cannot be read inside the click lambda,
    // which runs later and outside composition.
    val context = LocalContext.current
    val appInfo = appDetails.appInfo
    // The onClick overload of Card makes the whole card a single touch target.
    Card(
        onClick = {
            context.startActivity(
                Intent(context, AppDetailActivity::class.java).putExtra("PACKAGE_NAME", appInfo.packageName)
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(appDetails)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(text = appDetails.appName, style = MaterialTheme.typography.titleMedium)
                Text(text = appInfo.packageName, style = MaterialTheme.typography.bodySmall)
                // The version name and version code share one line. For example, name 2.1 and code
                // 210 give the label followed by ": 2.1 (210)".
                Text(
                    text = "${stringResource(R.string.app_details_version)}: ${appInfo.versionName} (${appInfo.versionCode})",
                    style = MaterialTheme.typography.bodySmall
                )
                // apiLevelToAndroidVersion turns the API level into text using the labels
                // collected from the version catalog, so a new label map passed in redraws these
                // lines.
                Text(
                    text = "${stringResource(R.string.app_details_target_version)}: " +
                        apiLevelToAndroidVersion(appDetails.targetSdkVersion, androidVersionLabels),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "${stringResource(R.string.app_details_minimum_version)}: " +
                        apiLevelToAndroidVersion(appDetails.minSdkVersion, androidVersionLabels),
                    style = MaterialTheme.typography.bodySmall
                )
                // An enabled app gets no state line; only a disabled app shows the marker.
                if (!appInfo.isEnabled) {
                    Text(
                        text = stringResource(R.string.app_state_disabled),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * The app's launcher icon, drawn once into a bitmap for as long as the item shows.
 */
@Composable
internal fun AppIcon(appDetails: AppDetails, size: Int = 48) {
    // The remember is keyed on the drawable, so recomposition and scrolling reuse the bitmap, and
    // only a different drawable is drawn again.
    val icon: ImageBitmap = remember(appDetails.appIcon) {
        // The bitmap is drawn at twice the display size in pixels. The default 48 gives a 96×96
        // bitmap, which the Image then scales into 48dp.
        appDetails.appIcon.toBitmap(size * 2, size * 2).asImageBitmap()
    }
    Image(bitmap = icon, contentDescription = appDetails.appName, modifier = Modifier.size(size.dp))
}
