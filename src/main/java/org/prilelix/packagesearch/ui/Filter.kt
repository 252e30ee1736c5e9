/*
 * Shows a dialog where the user picks one filter or one sort order for a list of apps. Tapping a
 * filter row hands a colon-joined query string to onApplyFilter and closes the dialog. Tapping a
 * sort row hands that option's label to onSortSelected and closes it. The dialog keeps no state of
 * its own: the caller passes the current sort back in as sortOption, and the radio buttons are
 * drawn by comparing against it. The two FilterOption overloads draw the same tappable
 * icon-and-label row, one from an ImageVector and one from a Painter, so material icons and
 * drawable resources can sit side by side.
 */
package org.prilelix.packagesearch.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.prilelix.packagesearch.R

/**
 * Every choice applies at once and dismisses the dialog. sortOption is matched by exact string
 * equality against the localized sort labels built below, so a value in another language or
 * spelling leaves every radio button unselected.
 */
@Composable
fun FilterDialog(
    onDismissRequest: () -> Unit,
    onApplyFilter: (String) -> Unit,
    onSortSelected: (String) -> Unit,
    sortOption: String
){
    // Used only to launch the filter callbacks. Each launch runs onApplyFilter and then
    // onDismissRequest, in that order, inside one coroutine.
    val scope = rememberCoroutineScope()
    val filterStateEnabled = stringResource(R.string.app_state_enabled)
    val filterStateDisabled = stringResource(R.string.app_state_disabled)
    val filterStateUnavailable = stringResource(R.string.app_state_unavailable)
    val filterTypeUser = stringResource(R.string.app_type_user)
    val filterTypeSystem = stringResource(R.string.app_type_system)
    val filterTypeOtherProfile = stringResource(R.string.app_type_other_profiles)
    
    // These localized strings are the pieces of each filter query, joined as key:value:b. For
    // example, the enabled option sends filter_state, then filter_state_enabled, then the literal
    // b. Whoever parses the query must split on ':' and compare against the same resources, so a
    // translation that contains a colon would shift the fields.
    val filterState = stringResource(R.string.filter_state)
    val filterType = stringResource(R.string.filter_type)
    val filterStateEn = stringResource(R.string.filter_state_enabled)
    val filterStateDis = stringResource(R.string.filter_state_disabled)
    val filterStateUn = stringResource(R.string.filter_state_unavailable)
    val filterTypeUs = stringResource(R.string.filter_type_user)
    val filterTypeSys = stringResource(R.string.filter_type_system)
    val filterTypeOther = stringResource(R.string.filter_type_other)
    // Used only as the key of the other-users option, which pairs it with filterTypeOther instead
    // of filterType.
    val filterProfile = stringResource(R.string.filter_profile)
    
    // The OK button only dismisses. Nothing is applied through it, because each option applies
    // itself when tapped.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onDismissRequest, content = { Text("OK") })
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())){
                // The section titles share the same 16dp vertical padding and titleMedium style,
                // which spaces out the three groups evenly.
                Text(
                    text = stringResource(R.string.filter_app_state_title),
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                // The state group offers four single-tap filters with 8dp spacers between them.
                // Only one filter is sent per tap, so picking another one later replaces nothing
                // here; combining filters is left to the caller.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ){
                    FilterOption(
                        icon = Icons.Default.CheckCircle,
                        label = stringResource(R.string.app_state_enabled),
                        iconColor = MaterialTheme.colorScheme.onBackground
                    ){
                        // onDismissRequest comes after onApplyFilter so the filter is handed over
                        // before the dialog asks to close.
                        scope.launch {
                            onApplyFilter("$filterState:$filterStateEn:b")
                            onDismissRequest()
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    FilterOption(
                        icon = Icons.Default.Close,
                        label = stringResource(R.string.app_state_disabled),
                        iconColor = MaterialTheme.colorScheme.onBackground
                    ){
                        scope.launch {
                            onApplyFilter("$filterState:$filterStateDis:b")
                            onDismissRequest()
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Drawable resources load as a Painter, which selects the Painter overload of
                    // FilterOption. The blue tint is fixed and does not follow the theme.
                    FilterOption(
                        icon = painterResource(R.drawable.outline_communities_24),
                        label = stringResource(R.string.app_details_other_users),
                        iconColor = Color(0xFF007AFF)
                    ){
                        scope.launch {
                            // This is the only query keyed by the profile string. It appears in
                            // the state group even though its value comes from the type strings.
                            onApplyFilter("$filterProfile:$filterTypeOther:b")
                            onDismissRequest()
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The error color marks the unavailable option apart from the theme-colored
                    // ones above.
                    FilterOption(
                        icon = painterResource(R.drawable.outline_app_blocking_24),
                        label = stringResource(R.string.app_state_unavailable),
                        iconColor = MaterialTheme.colorScheme.error
                    ){
                        scope.launch {
                            onApplyFilter("$filterState:$filterStateUn:b")
                            onDismissRequest()
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.filter_app_type_title),
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                // The type group works the same way as the state group, but its queries use
                // filterType as the key.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ){
                    FilterOption(
                        icon = Icons.Default.Person,
                        label = stringResource(R.string.app_type_user),
                        iconColor = MaterialTheme.colorScheme.onBackground
                    ){
                        scope.launch {
                            onApplyFilter("$filterType:$filterTypeUs:b")
                            onDismissRequest()
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    FilterOption(
                        icon = Icons.Default.Settings,
                        label = stringResource(R.string.app_type_system),
                        iconColor = MaterialTheme.colorScheme.onBackground
                    ){
                        scope.launch {
                            onApplyFilter("$filterType:$filterTypeSys:b")
                            onDismissRequest()
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.sort_title),
                    modifier = Modifier.padding(vertical = 16.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                // The list order sets the display order. These localized labels are also the exact
                // values passed to onSortSelected and compared with sortOption.
                val options = listOf(
                    stringResource(R.string.filter_option_title),
                    stringResource(R.string.filter_option_pname),
                    stringResource(R.string.filter_option_idate),
                    stringResource(R.string.filter_option_utime))
                Column {
                    // The whole row is selectable, so tapping the label selects the option just as
                    // tapping the radio button does.
                    options.forEach { option ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = (option == sortOption),
                                    onClick = {
                                        onSortSelected(option)
                                        onDismissRequest()
                                    }
                                )
                                .padding(vertical = 0.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The button repeats the row's handler because it takes its own
                            // clicks. Without it, tapping the circle itself would do nothing.
                            RadioButton(
                                selected = (option == sortOption),
                                onClick = {
                                    onSortSelected(option)
                                    onDismissRequest()
                                }
                            )
                            Spacer(modifier = Modifier.width(0.dp))
                            Text(
                                modifier = Modifier.padding(start = 0.dp),
                                text = option,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.primaryContainer
    )
}

/**
 * Draws one tappable filter row from a vector icon. padding comes before clickable, so the 8dp
 * outer margin stays outside the touch and ripple area.
 */
@Composable
fun FilterOption(
    icon: ImageVector,
    label: String,
    iconColor: Color,
    onClick: (() -> Unit)
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every icon gets the same fixed content description, so screen readers tell the rows
        // apart only by the label text.
        Icon(
            imageVector = icon,
            contentDescription = "filter icon",
            modifier = Modifier.size(21.dp),
            tint = iconColor
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = label,
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Has the same layout as the ImageVector overload but takes a Painter. Size, spacing and style
 * must be changed in both overloads to keep the rows matching.
 */
@Composable
fun FilterOption(
    icon: Painter,
    label: String,
    iconColor: Color,
    onClick: (() -> Unit)
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tint recolors the drawable with iconColor, so the colors inside the drawable itself
        // are replaced.
        Icon(
            painter = icon,
            contentDescription = "filter icon",
            modifier = Modifier.size(21.dp),
            tint = iconColor
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = label,
            modifier = Modifier.align(Alignment.CenterVertically),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
