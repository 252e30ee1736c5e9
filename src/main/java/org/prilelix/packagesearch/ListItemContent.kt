/*
 * Draws one list row by fetching items[index] and passing it to AppItem with the labels map.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("InvokeOperatorUsage")
class ListItemContent(
    private val items: List<AppDetails>,
    private val androidVersionLabels: State<Map<Int, String>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val appDetails = items[index]
        // Reading the State here makes the row recompose when the labels change.
        AppItem(appDetails, androidVersionLabels.value)
    }

}
