/*
 * Lays out one package's details as a single scrolling LazyColumn of cards, all fed by the
 * caller's parameters; the screen holds no state of its own. Every card is built on DetailCard or
 * DetailCardSurface, which give it the same width, spacing and container colour, and DetailRow
 * splits each label and value into equal halves. The manifest and managed configuration cards come
 * from ManifestInformationItem and ManagedConfigsItem, the latter receiving the view model so its
 * refresh control can reload data. BackTitleRow is also used by SettingsDisplay.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.prilelix.packagesearch.ActivityDetails
import org.prilelix.packagesearch.AppDetails
import org.prilelix.packagesearch.AppIcon
import org.prilelix.packagesearch.ManagedConfigItem
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.VersionData
import org.prilelix.packagesearch.viewmodels.AppDetailViewModel

/**
 * Everything AppDetailViewModel loads for one package, card by card; the remote version shows only
 * once the version server has answered.
 */
@Composable
fun AppDetailScreen(
    appDetails: AppDetails,
    onBackClick: () -> Unit,
    manifestInfo: Map<String, List<String>>,
    managedConfigs: List<ManagedConfigItem>,
    managedConfigsError: String?,
    remoteVersionInfo: VersionData?,
    appDetailViewModel: AppDetailViewModel,
    activities: List<ActivityDetails>
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // stringResource works only during composition, so the copied text is read here and handed to
    // SignaturesCardContent; yes and no are read once and reused by several rows.
    val toastCopied = stringResource(R.string.toast_copied)
    val appInfo = appDetails.appInfo
    val yes = stringResource(R.string.yes)
    val no = stringResource(R.string.no)

    // Each item is one card, so the list composes cards lazily as they scroll into view.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            BackTitleRow(stringResource(R.string.app_details_title), onBackClick)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                AppIcon(appDetails, size = 64)
                Spacer(Modifier.width(16.dp))
                Column {
                    Text(text = appDetails.appName, style = MaterialTheme.typography.headlineSmall)
                    Text(text = appInfo.packageName, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item {
            DetailCard(stringResource(R.string.app_details_general_title)) {
                DetailRow(stringResource(R.string.app_details_version), appInfo.versionName)
                DetailRow(stringResource(R.string.app_details_version_code), appInfo.versionCode.toString())
                DetailRow(stringResource(R.string.app_details_installed), appDetails.installDate)
                DetailRow(stringResource(R.string.app_details_updated), appDetails.lastUpdatedDate)
                // A missing install source or category shows the localized unknown text rather
                // than a blank value.
                DetailRow(stringResource(R.string.app_details_source), appDetails.installSourceAppName ?: stringResource(R.string.unknown))
                DetailRow(stringResource(R.string.app_details_play_app_category), appDetails.appCategory ?: stringResource(R.string.unknown))
                DetailRow(
                    stringResource(R.string.app_details_type),
                    stringResource(if (appInfo.isSystemApp) R.string.app_type_system else R.string.app_type_user)
                )
                DetailRow(
                    stringResource(R.string.app_details_state),
                    stringResource(if (appInfo.isEnabled) R.string.app_state_enabled else R.string.app_state_disabled)
                )
                DetailRow(stringResource(R.string.app_details_other_users), if (appDetails.isAppInOtherProfileEnabled) yes else no)
                DetailRow(stringResource(R.string.app_details_target_version), apiLevelToAndroidVersion(appDetails.targetSdkVersion))
                DetailRow(stringResource(R.string.app_details_minimum_version), apiLevelToAndroidVersion(appDetails.minSdkVersion))
            }
        }
        // While remoteVersionInfo is null the version card is left out entirely, not drawn empty.
        if (remoteVersionInfo != null) {
            item {
                DetailCard(stringResource(R.string.version_tracking_title)) {
                    DetailRow(
                        stringResource(R.string.app_details_version),
                        "${remoteVersionInfo.latest_version ?: stringResource(R.string.unknown)} (${remoteVersionInfo.latest_version_code ?: "-"})"
                    )
                    val latestCode = remoteVersionInfo.latest_version_code
                    // Version codes are compared, not names: with 520 installed and 521 as the
                    // latest the notice shows; an equal, lower or null latest code shows nothing.
                    if (latestCode != null && latestCode > appInfo.versionCode) {
                        Text(
                            text = stringResource(R.string.version_update_available_text),
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
        item {
            DetailCard(stringResource(R.string.app_details_permissions_title)) {
                // With no permissions the note is the only content, since the forEach below then
                // draws nothing.
                if (appDetails.permissions.isEmpty()) {
                    Text(stringResource(R.string.app_details_no_permissions), style = MaterialTheme.typography.bodyMedium)
                }
                appDetails.permissions.forEach { permission ->
                    DetailRow(
                        permission.permissionName,
                        stringResource(
                            if (permission.isGranted) R.string.app_details_permissions_granted
                            else R.string.app_details_permissions_not_granted
                        )
                    )
                }
            }
        }
        item {
            DetailCard(stringResource(R.string.app_details_activities_title)) {
                if (activities.isEmpty()) {
                    Text(stringResource(R.string.app_details_nodata), style = MaterialTheme.typography.bodyMedium)
                }
                activities.forEach { activity ->
                    Text(text = activity.label, style = MaterialTheme.typography.bodyLarge)
                    Text(text = activity.name, style = MaterialTheme.typography.bodySmall)
                    // The exported flag reuses the localized yes and no strings read at the top.
                    Text(text = "exported: ${if (activity.exported) yes else no}", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
        // with makes ManifestInformationItem the receiver, so Item() is its member and is composed
        // inside this lazy item.
        item { with(ManifestInformationItem(manifestInfo)) { Item() } }
        item {
            DetailCard(stringResource(R.string.app_details_admin_receivers)) {
                if (appDetails.deviceAdminReceivers.isEmpty()) {
                    Text(stringResource(R.string.app_details_nodata), style = MaterialTheme.typography.bodyMedium)
                }
                appDetails.deviceAdminReceivers.forEach { receiver ->
                    Text(text = receiver, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        item {
            // The bare surface is used instead of DetailCard, so no title or padding is added
            // here; SignaturesCardContent gets the hashes, the clipboard, a context and the copied
            // text to work with.
            DetailCardSurface {
                SignaturesCardContent(appDetails.signatureHashes, appDetails, clipboardManager, context, toastCopied)
            }
        }
        item { with(ManagedConfigsItem(managedConfigs, managedConfigsError, appDetailViewModel)) { Item() } }
    }
}

/**
 * The top of a screen that is left with its back control.
 */
@Composable
internal fun BackTitleRow(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(4.dp)) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        Text(text = title, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * A card of the details screen, under its title.
 */
@Composable
internal fun DetailCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The 4dp spacing applies between the title and every row the content adds.
    DetailCardSurface {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * The shared card frame: full width, 16dp at the sides, 6dp between stacked cards and the
 * primaryContainer colour; Card runs the content in a ColumnScope, so its children stack
 * vertically.
 */
@Composable
internal fun DetailCardSurface(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        content = content
    )
}

/**
 * Label and value each get weight 1f, so both take half the row less the 8dp gap, and a long value
 * wraps inside its half instead of pushing the label aside.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(text = label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Text(text = value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
    }
}
