/*
 * Renders every section of the manifest map in the map's own iteration order, each section name as
 * a small title followed by one line per entry. A section with an empty list still shows its
 * title, followed by the no-data text.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.prilelix.packagesearch.R

/**
 * The manifest's parts, one section each under its localized title; an empty section says so.
 */
@Composable
fun ManifestInformationCard(manifestInfo: Map<String, List<String>>) {
    DetailCard(stringResource(R.string.app_details_manifest_title)) {
        manifestInfo.forEach { (section, entries) ->
            Text(text = section, style = MaterialTheme.typography.titleSmall)
            if (entries.isEmpty()) {
                Text(text = stringResource(R.string.app_details_nodata), style = MaterialTheme.typography.bodySmall)
            }
            entries.forEach { entry ->
                Text(text = entry, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
