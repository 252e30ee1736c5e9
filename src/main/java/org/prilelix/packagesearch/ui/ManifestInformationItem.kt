/*
 * Holds a map of string keys to string lists and shows it as one lazy-list entry through
 * ManifestInformationCard.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ManifestInformationItem(
    private val manifestInfo: Map<String, List<String>>
) {

    @Composable
    fun LazyItemScope.Item() {
        ManifestInformationCard(manifestInfo = manifestInfo)
    }
}
