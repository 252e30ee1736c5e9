/*
 * Shows the unavailable_apps_title heading as a lazy-list item, styled like
 * UnavailableAppsGridTitle, followed by LearnMoreRow and a final gap.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object UnavailableAppsListHeader {
    @Composable
    @JvmStatic
    operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.unavailable_apps_title),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        // UnavailableAppsGridTitle omits this row; LearnMoreGridItem is the grid-scoped item that
        // shows it.
        LearnMoreRow()
        // The trailing 8dp matches the gap LearnMoreGridItem leaves after the same row.
        Spacer(Modifier.height(8.dp))
    }
}
