/*
 * Adapts a per-item span function to an index-based one: invoke looks up items[index] and passes
 * it to span along with the span scope.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridSpanLookup(
    private val span: (LazyGridItemSpanScope, AppDetails) -> GridItemSpan,
    private val items: List<AppDetails>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(lazySpan: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(lazySpan, items[index])
    }
}
