/*
 * Shows LearnMoreRow as a grid cell, callable only with a LazyGridItemScope receiver.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object LearnMoreGridItem {
    @Composable
    @JvmStatic
    operator fun LazyGridItemScope.invoke() {
        LearnMoreRow()
        // Leaves 8dp after the row, matching the gap after LearnMoreRow in
        // UnavailableAppsListHeader.
        Spacer(Modifier.height(8.dp))
    }
}
