/*
 * Holds the text blocks that sit among the app rows: the key help under an empty result, the
 * explanation of unavailable apps, and the end-of-list marker. Every string comes from resources,
 * so the help shows the same localized category words that the search compares against.
 */
package org.prilelix.packagesearch

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shown under an empty result: the keys the search takes besides free text, as the filter dialog
 * sends them.
 */
@Composable
fun Helper() {
    // The labels are resolved inside composition because stringResource is composable. They follow
    // the order of the categories the search accepts.
    val keys = listOf(
        R.string.filter_name, R.string.filter_package, R.string.filter_version, R.string.filter_code,
        R.string.filter_target, R.string.filter_min, R.string.filter_profile, R.string.filter_state,
        R.string.filter_type, R.string.filter_source
    ).map { stringResource(it) }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(text = stringResource(R.string.search_label), style = MaterialTheme.typography.titleSmall)
        // Each key gets a colon and two spaces between, so labels "name" and "package" become
        // "name:  package:".
        Text(
            text = keys.joinToString("  ") { "$it:" },
            style = MaterialTheme.typography.bodySmall
        )
        // These are two example keys. The search lowercases the category and compares the value
        // while ignoring case, so both examples work as they are typed.
        Text(
            text = "${stringResource(R.string.filter_state)}:${stringResource(R.string.filter_state_unavailable)}  " +
                "${stringResource(R.string.filter_type)}:${stringResource(R.string.filter_type_system)}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * What the unavailable apps are, with more on request.
 */
@Composable
fun LearnMoreRow() {
    // rememberSaveable keeps the expanded text across activity recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text(text = stringResource(R.string.unavailable_apps_text), style = MaterialTheme.typography.bodySmall)
        // Expanding is one-way: once the continuation shows, the button is gone and nothing
        // collapses it again.
        if (expanded) {
            Text(text = stringResource(R.string.unavailable_apps_learn_more_cont), style = MaterialTheme.typography.bodySmall)
        } else {
            TextButton(onClick = { expanded = true }) {
                Text(stringResource(R.string.unavailable_apps_learn_more))
            }
        }
    }
}

/**
 * Marks the end of the list.
 */
@Composable
fun EndOfListMessage() {
    // Padding on every side and centred text set this marker apart from the app cards above it.
    Text(
        text = stringResource(R.string.no_more_results),
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center
    )
}
