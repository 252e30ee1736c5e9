/*
 * Shows the not_found message as a lazy-list item: a 60dp top gap, a centred image, then centred
 * text.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object NoResultsListItem {
    @Composable
    @JvmStatic
    operator fun LazyItemScope.invoke() {
        // The 60dp gap pushes the image and message down from whatever precedes this item.
        Spacer(Modifier.height(60.dp))
        // The image is fixed at 48dp tall and spans the full width; Alignment.Center places the
        // scaled drawable in the middle of that box.
        Image(
            painter = painterResource(id = R.drawable.baydroid_eyes),
            contentDescription = "baydroid sad",
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth(),
            alignment = Alignment.Center
        )
        // Colour onBackground keeps the text readable on the theme background; the 16sp size is
        // fixed, not taken from the typography.
        Text(
            text = stringResource(R.string.not_found),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
