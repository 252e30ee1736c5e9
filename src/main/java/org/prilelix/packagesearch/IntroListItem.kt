/*
 * Shows the intro string as a lazy-list item, with the same text, padding and style as
 * IntroGridItem.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object IntroListItem {
    @Composable
    @JvmStatic
    operator fun LazyItemScope.invoke() {
        Text(
            text = stringResource(R.string.intro_text),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // Adds 8dp of blank space after the text; the grid variant has no such spacer, so list and
        // grid spacing differ here.
        Spacer(Modifier.height(8.dp))
    }
}
