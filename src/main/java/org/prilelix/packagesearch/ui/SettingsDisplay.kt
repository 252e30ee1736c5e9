/*
 * Builds the settings screen as a LazyColumn: a back row, two SyncSwitch rows bound to DataStore
 * keys, and a horizontal row of project cards. Each SyncSwitch reads a user key and an admin key
 * from PreferenceDataStoreHelper as flows of "true" or "false" strings and writes only the user
 * key, so the admin key is never changed from this screen. The project list is rebuilt from string
 * resources on each composition and handed to PrilelixProjectItemContent, which the LazyRow calls
 * once per index.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys

/**
 * The settings: the two syncs the user can turn on (on for good while the administrator's policy
 * turns them on) and the maker's other projects. Opening it schedules the activation report.
 */
@Composable
fun SettingsDisplay(goBack: () -> Unit) {
    // Created for its start-up work: the periodic activation report; with this activity's
    // application, as in MainActivity.
    viewModel<SettingsViewModel>(factory = ViewModelProvider.AndroidViewModelFactory())
    val context = LocalContext.current
    val projects = listOf(
        PrilelixProject(
            stringResource(R.string.project_managed_info_title),
            stringResource(R.string.project_managed_info_summary),
            "org.prilelix.managedinfo",
            R.drawable.managed_info
        ),
        PrilelixProject(
            stringResource(R.string.project_managed_settings_title),
            stringResource(R.string.project_managed_settings_summary),
            "org.prilelix.managedsettings",
            R.drawable.managed_settings
        )
    )
    // The content is rebuilt only when projects is not equal to the last list; whether a new list
    // with the same items keeps it depends on how PrilelixProject defines equality.
    val projectContent = remember(projects) { PrilelixProjectItemContent(projects, context) }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { BackTitleRow(stringResource(R.string.about_package_search_settings), goBack) }
        // The text joins two strings with a newline, so both show in the one Text under the title.
        item {
            SyncSwitch(
                title = stringResource(R.string.version_tracking_title),
                text = stringResource(R.string.version_tracking_text) + "\n" + stringResource(R.string.version_tracking_subtext),
                userKey = RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED,
                adminKey = RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED_ADMIN
            )
        }
        item {
            SyncSwitch(
                title = stringResource(R.string.sysapp_db_title),
                text = stringResource(R.string.sysapp_db_text),
                userKey = RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED,
                adminKey = RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN
            )
        }
        item {
            Text(
                text = stringResource(R.string.heading_more_projects),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 16.dp, top = 24.dp, bottom = 8.dp)
            )
            // The row has a fixed 170dp height, whatever the project cards hold.
            LazyRow(
                modifier = Modifier.height(170.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // items(projects.size) keeps the index in step with the list, so projectContent is
                // only called with an index that exists; it gets the item scope as its first
                // argument.
                items(projects.size) { index -> projectContent(this, index) }
            }
        }
    }
}

/**
 * A sync the user turns on or off; while the administrator's flag is on, it stays on and says so.
 */
@Composable
private fun SyncSwitch(
    title: String,
    text: String,
    userKey: Preferences.Key<String>,
    adminKey: Preferences.Key<String>
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so one helper instance is kept while the context stays the same.
    val preferences = remember(context) { PreferenceDataStoreHelper.getInstance(context) }
    // The flows are remembered so recomposition doesn't subscribe again; until each one emits,
    // both read "false", so the switch briefly starts off and unlocked.
    val enabled by remember(preferences) { preferences.getFirstPreference(userKey, "false") }.collectAsState("false")
    val enabledByPolicy by remember(preferences) { preferences.getFirstPreference(adminKey, "false") }.collectAsState("false")
    // String.toBoolean is true only for "true" in any letter case; any other stored text counts as
    // off.
    val byPolicy = enabledByPolicy.toBoolean()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium)
            Text(text = text, style = MaterialTheme.typography.bodySmall)
            if (byPolicy) {
                Text(
                    text = stringResource(R.string.sysapp_by_policy),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        // With the admin flag on, the switch is checked and disabled whatever the user chose; with
        // it off, the switch follows the user key. Only the user key is written, so the user's own
        // choice stays stored and shows again once the admin flag goes off. The write runs in the
        // composition's scope and is cancelled if the switch leaves composition first.
        Switch(
            checked = byPolicy || enabled.toBoolean(),
            enabled = !byPolicy,
            onCheckedChange = { checked -> scope.launch { preferences.putPreference(userKey, checked.toString()) } }
        )
    }
}
