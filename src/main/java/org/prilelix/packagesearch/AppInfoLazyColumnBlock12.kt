package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds a single list item; its content comes from a shared composable lambda.
 */
internal object AppInfoLazyColumnBlock12 :
    (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item(
            content = `ComposableSingletons$MainActivityKt`.`lambda-4`,
        )
    }
}
