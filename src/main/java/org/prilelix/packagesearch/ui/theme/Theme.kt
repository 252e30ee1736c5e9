/*
 * Wraps content in a Material 3 light colour scheme whose primary, secondary, background, card,
 * error and tertiary slots come from colour resources, together with the shared Typography.
 */
package org.prilelix.packagesearch.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import org.prilelix.packagesearch.R

/**
 * The app's one theme, built from the colours of res/values/colors.xml and the typography beside
 * it.
 */
@Composable
fun AppInfoTheme(content: @Composable () -> Unit) {
    // surface reuses background_color, so surfaces and the screen background always match, and
    // onPrimary is fixed white instead of a resource.
    val colorScheme = lightColorScheme(
        primary = colorResource(R.color.primary_color),
        onPrimary = Color.White,
        secondary = colorResource(R.color.secondary_color),
        background = colorResource(R.color.background_color),
        surface = colorResource(R.color.background_color),
        primaryContainer = colorResource(R.color.card),
        error = colorResource(R.color.red),
        tertiary = colorResource(R.color.green),
    )
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
