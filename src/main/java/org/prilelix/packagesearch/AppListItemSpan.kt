package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts a per-item span function to the index-based span callback the grid expects.
 */
internal class AppListItemSpan(
    private val span: (LazyGridItemSpanScope, AppDetails) -> GridItemSpan,
    private val items: List<AppDetails>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * Looks up the item by index, so the index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
