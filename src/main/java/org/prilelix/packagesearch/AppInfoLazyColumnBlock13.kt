package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Adds one list item; its content is taken from a shared composable lambda.
 */
internal object AppInfoLazyColumnBlock13 :
    (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item(
            content = `ComposableSingletons$MainActivityKt`.`lambda-5`,
        )
    }
}
