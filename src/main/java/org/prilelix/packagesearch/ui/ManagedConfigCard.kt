/*
 * Shows a package's managed configuration in one card: a header row with its actions, then a body
 * that picks between an error, an empty note and a tree. The refresh button asks
 * AppDetailViewModel to reload; the new list or error reaches this card through its parameters on
 * the next composition. The copy button exists only while there are items, and what it copies
 * comes from formatManagedConfigItems. ManagedConfigTree recurses through groups, adding one
 * indent step per level.
 */
package org.prilelix.packagesearch.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.prilelix.packagesearch.ManagedConfigItem
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.viewmodels.AppDetailViewModel

/**
 * The package's managed configuration as a tree under the schema's titles, or the reason it can't
 * be read; it can be read again, and copied as indented text.
 */
@Composable
fun ManagedConfigCard(
    managedConfigs: List<ManagedConfigItem>,
    managedConfigsError: String?,
    appDetailViewModel: AppDetailViewModel
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // Read during composition, since the onClick lambda below can't call stringResource.
    val copiedText = stringResource(R.string.toast_mc_copied)
    DetailCardSurface {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(R.string.app_details_managed_configs_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                // Refresh is shown in every state, including after an error, so reading can always
                // be tried again.
                IconButton(onClick = { appDetailViewModel.refreshManagedConfigurations() }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Refresh managed configurations")
                }
                // Without items there is nothing to copy, so the button is left out.
                if (managedConfigs.isNotEmpty()) {
                    TextButton(onClick = {
                        clipboardManager.setText(AnnotatedString(formatManagedConfigItems(managedConfigs)))
                        Toast.makeText(context, copiedText, Toast.LENGTH_SHORT).show()
                    }) {
                        Icon(
                            painterResource(R.drawable.outline_copy_all_24),
                            contentDescription = "Copy managed configurations",
                            modifier = Modifier.size(24.dp)
                        )
                        Text("Copy")
                    }
                }
            }
            when {
                // The error is checked first, so it wins over any items that are also present.
                managedConfigsError != null -> Text(
                    text = managedConfigsError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Reached only when there is no error and the list is empty.
                managedConfigs.isEmpty() -> Text(
                    text = stringResource(R.string.app_details_managed_config_no_value),
                    style = MaterialTheme.typography.bodyMedium
                )
                else -> ManagedConfigTree(managedConfigs, depth = 0)
            }
        }
    }
}

/**
 * Walks the items in order: a Value prints as "name: value", a Group prints its name and then
 * recurses with depth + 1. The indent is depth times 16dp, so top-level items get 0dp and a value
 * inside two groups gets 32dp.
 */
@Composable
private fun ManagedConfigTree(items: List<ManagedConfigItem>, depth: Int) {
    items.forEach { item ->
        val indent = Modifier.padding(start = (depth * 16).dp)
        when (item) {
            is ManagedConfigItem.Value -> Text(
                text = "${item.displayName}: ${item.value}",
                style = MaterialTheme.typography.bodyMedium,
                modifier = indent
            )
            is ManagedConfigItem.Group -> {
                Text(text = item.displayName, style = MaterialTheme.typography.titleSmall, modifier = indent)
                ManagedConfigTree(item.children, depth + 1)
            }
        }
    }
}
