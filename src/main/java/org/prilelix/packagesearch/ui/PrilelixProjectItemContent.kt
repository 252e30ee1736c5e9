/*
 * Draws one project as a fixed-width clickable card in a lazy list. invoke is called with the item
 * scope and an index, reads the project at that index from items, and lays out its icon, title,
 * shortened summary and a link label. Clicking anywhere on the card passes the project's packageId
 * and the held Context to openPlayStoreOrWeb.
 */
package org.prilelix.packagesearch.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.prilelix.packagesearch.R

/**
 * items is read by position, so the index passed to invoke must be within its bounds.
 */
class PrilelixProjectItemContent(
    private val items: List<Any>,
    private val context: Context,
) {

    /**
     * Being an operator lets callers invoke an instance like a function; the body runs with scope
     * as its receiver.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) = with(scope) {
        // The cast throws ClassCastException if the item at this index is not a PrilelixProject, so
        // items must hold only projects here.
        val recentProject = items[index] as PrilelixProject

        // The card background follows the theme's primaryContainer color.
        val colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
        )
        // Width is fixed at 300dp, while height comes from the content.
        Card(
            modifier = Modifier.width(300.dp),
            onClick = {
                openPlayStoreOrWeb(context, recentProject.packageId)
            },
            colors = colors
        ) {
            // Content is padded 16dp on every side, and the icon is centered vertically against
            // the text column.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Padding is applied inside the 40dp size, so the icon drawing gets 28dp of width;
                // the title doubles as its accessibility description.
                Icon(
                    painter = painterResource(id = recentProject.icon),
                    contentDescription = recentProject.title,
                    modifier = Modifier
                        .size(40.dp)
                        .padding(end = 12.dp),
                    tint = MaterialTheme.colorScheme.onBackground
                )
                // weight(1f) gives the column all the row width the icon leaves, so text wraps
                // inside the card.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = recentProject.title,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The summary stops at three lines and ends in an ellipsis when longer.
                    Text(
                        text = recentProject.summary,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                    )
                    // This weighted spacer pushes the link label to the bottom when the column has
                    // spare height, and the 8dp spacer keeps a minimum gap.
                    Spacer(modifier = Modifier.weight(1f))
                    Spacer(modifier = Modifier.height(8.dp))
                    // The card's own click handler covers this label.
                    Text(
                        text = stringResource(id = R.string.link_view_on_play),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
