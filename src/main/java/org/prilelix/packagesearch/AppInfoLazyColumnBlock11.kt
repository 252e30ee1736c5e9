/*
 * Adds one fixed item to a lazy column, with the shared lambda-3 composable as its content.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyListScope

internal object AppInfoLazyColumnBlock11 : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item(
            content = `ComposableSingletons$MainActivityKt`.`lambda-3`,
        )
    }
}
