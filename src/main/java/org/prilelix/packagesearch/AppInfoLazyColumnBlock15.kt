package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyListScope

internal object AppInfoLazyColumnBlock15 : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item(
            content = `ComposableSingletons$MainActivityKt`.`lambda-7`,
        )
        // Call order sets display order, so this item sits below the lambda-7 item.
        listScope.item(
            content = `ComposableSingletons$MainActivityKt`.`lambda-8`,
        )
    }
}
