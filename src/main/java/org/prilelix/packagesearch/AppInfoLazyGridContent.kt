package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.grid.LazyGridScope

internal object AppInfoLazyGridContent : (LazyGridScope) -> Unit {
    override fun invoke(gridScope: LazyGridScope) {
        gridScope.item(
            span = FullLineGridItemSpan,
            content = `ComposableSingletons$MainActivityKt`.`lambda-1`,
        )
        // lambda-2 is called with each index from 0 to 8, and each of these cells takes the
        // default one-column span.
        gridScope.items(
            count = 9,
            itemContent = `ComposableSingletons$MainActivityKt`.`lambda-2`,
        )
    }
}
