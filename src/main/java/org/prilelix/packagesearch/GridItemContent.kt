/*
 * Draws one grid cell by fetching items[index] and passing it to AppItem with the labels map.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("InvokeOperatorUsage")
class GridItemContent(
    private val items: List<AppDetails>,
    private val androidVersionLabels: State<Map<Int, String>>
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, index: Int) = with(gridItemScope) {
        val appDetails = items[index]
        // Reading the State here makes the cell recompose when the labels change.
        AppItem(appDetails, androidVersionLabels.value)
    }
}
