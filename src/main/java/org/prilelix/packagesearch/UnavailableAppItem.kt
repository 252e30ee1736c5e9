/*
 * Draws an app that is installed but unavailable to this user as a card with its icon, name,
 * package and an error-coloured unavailable label. Unlike AppItem, tapping the card does nothing.
 * The only action is the enable button, which appears when enableAvailable is true and hands the
 * tap to onEnable.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * An app that is on the device but not available to this user; the enable action shows only when
 * enableAvailable is true.
 */
@Composable
fun UnavailableAppItem(appDetails: AppDetails, enableAvailable: Boolean, onEnable: () -> Unit) {
    // The card has no onClick, so an unavailable app never opens the details screen.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AppIcon(appDetails)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the remaining width, so long names wrap instead of pushing
            // the button off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = appDetails.appName, style = MaterialTheme.typography.titleMedium)
                Text(text = appDetails.appInfo.packageName, style = MaterialTheme.typography.bodySmall)
                Text(
                    text = stringResource(R.string.app_state_unavailable),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // When enableAvailable is false, no button is composed at all, so the text column
            // takes the full row.
            if (enableAvailable) {
                Button(onClick = onEnable) {
                    Text(stringResource(R.string.enable))
                }
            }
        }
    }
}
