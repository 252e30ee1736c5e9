/*
 * Hosts the settings screen as a Compose activity: on creation it applies the app theme, fills the
 * window with a background-colored surface, and shows SettingsDisplay inside it.
 */
package org.prilelix.packagesearch.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import org.prilelix.packagesearch.ui.theme.AppInfoTheme

/**
 * The Settings screen.
 * Allows the user to configure the application's settings.
 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppInfoTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                ) {
                    // goBack is wired to finish(), so leaving settings ends this activity instead
                    // of navigating inside the composition.
                    SettingsDisplay(
                        goBack = { finish() },
                    )
                }
            }
        }
    }
}
