/*
 * Shows Helper as a lazy-list item, callable only with a LazyItemScope receiver.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object HelperListItem {
    @Composable
    @JvmStatic
    operator fun LazyItemScope.invoke() {
        Helper()
    }
}
