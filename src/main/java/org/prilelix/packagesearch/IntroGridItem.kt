/*
 * Shows the intro string as a grid cell; unlike IntroListItem it takes a LazyGridItemScope
 * receiver and adds no trailing spacer.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object IntroGridItem {
    @Composable
    @JvmStatic
    operator fun LazyGridItemScope.invoke() {
        // stringResource resolves at composition, so the text follows the current configuration;
        // padding insets it 16dp sideways and 8dp vertically.
        Text(
            text = stringResource(R.string.intro_text),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
