/*
 * Shows EndOfListMessage as a lazy-list item, callable only with a LazyItemScope receiver.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object EndOfListListItem {
    @Composable
    @JvmStatic
    operator fun LazyItemScope.invoke() {
        EndOfListMessage()
    }
}
