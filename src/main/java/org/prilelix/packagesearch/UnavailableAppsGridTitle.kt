/*
 * Shows the unavailable_apps_title heading as a grid cell, in the theme's error colour and
 * titleMedium style, framed by spacers.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object UnavailableAppsGridTitle {
    @Composable
    @JvmStatic
    operator fun LazyGridItemScope.invoke() {
        // A 16dp gap above and 8dp below separate the heading from surrounding cells; unlike the
        // list header, no LearnMoreRow follows.
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.unavailable_apps_title),
            modifier = Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
    }
}
