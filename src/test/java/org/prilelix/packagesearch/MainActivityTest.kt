/*
 * Drives MainActivity end to end on Robolectric. setUp installs five packages on the host, two of
 * them hidden so they appear in the unavailable section. launch sets the managed restrictions,
 * starts the activity, waits for the list and settles the view model. Assertions read rows through
 * semantics, ordered by their vertical position on screen. The tests cover the list and opening
 * details, search, filter and sort through the toolbar, the restriction-gated enable button, and
 * reloading after a package-added broadcast.
 */
package org.prilelix.packagesearch

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.prilelix.packagesearch.TestHost.context
import org.prilelix.packagesearch.ui.AppDetailActivity
import org.prilelix.packagesearch.viewmodels.MainActivityViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The tall screen lets the lazy list compose every row, so shownNames can find them all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MainActivityTest {
    /**
     * An empty rule: each test starts the activity itself through ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Must hold every label installed in setUp, because shownNames only looks for these.
     */
    private val names = listOf("Beta Notes", "Alpha Camera", "Gamma Store", "Radio", "Hidden Notes")

    @Before
    fun setUp() {
        // Install times 3, 2 and 1 make the install-date order Gamma Store, Beta Notes, Alpha
        // Camera.
        TestHost.installApp("org.example.store", "Gamma Store") { firstInstallTime = 3 }
        // Gamma Store's package is recorded as the installer of Beta Notes.
        TestHost.installApp("org.example.notes", "Beta Notes", installer = "org.example.store") { firstInstallTime = 2 }
        TestHost.installApp("com.example.camera", "Alpha Camera", system = true) { firstInstallTime = 1 }
        // Radio is a hidden system app and Hidden Notes a hidden user app. Only the system one is
        // offered an enable button.
        TestHost.installApp("org.example.radio", "Radio", system = true, hidden = true)
        TestHost.installApp("org.example.hiddennotes", "Hidden Notes", hidden = true)
    }

    private fun launch(allowEnable: Boolean = false): ActivityScenario<MainActivity> {
        // Restrictions are set before every launch, each time with a new Bundle, so the allow flag
        // from an earlier launch does not carry over.
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        shadowOf(restrictionsManager).setApplicationRestrictions(Bundle().apply {
            if (allowEnable) putBoolean("allow_enable_unavailable_apps", true)
        })
        return ActivityScenario.launch(MainActivity::class.java).also {
            // Waits until the unavailable app Radio is on screen. It then lets the view model's
            // coroutines finish, so none is left suspended when the test ends.
            waitFor("Radio")
            TestHost.settle(it, MainActivityViewModel::class.java)
        }
    }

    /**
     * Polls for up to 10 s until some node has the text, or, with shown set to false, until no
     * node has it.
     */
    private fun waitFor(text: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /** The host's app names on screen, top to bottom. */
    private fun shownNames(): List<String> = names
        .filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .sortedBy { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun listShowsInstalledAppsThenTheUnavailableSection() {
        launch().use {
            // Installed apps come first in name order, followed by the unavailable ones, with
            // Hidden Notes before Radio.
            assertEquals(listOf("Alpha Camera", "Beta Notes", "Gamma Store", "Hidden Notes", "Radio"), shownNames())
            compose.onNodeWithText(context.getString(R.string.unavailable_apps_title)).assertExists()
            compose.onNodeWithText(context.getString(R.string.no_more_results)).assertExists()

            // Clicking a row starts AppDetailActivity with the package name in the PACKAGE_NAME
            // extra.
            compose.onNodeWithText("Beta Notes").performClick()
            val details = shadowOf(context as Application).nextStartedActivity
            assertEquals(AppDetailActivity::class.java.name, details.component?.className)
            assertEquals("org.example.notes", details.getStringExtra("PACKAGE_NAME"))
        }
    }

    @Test
    fun searchFilterAndSortGiveTheirRows() {
        launch().use {
            compose.onNodeWithContentDescription("Toggle Search").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("notes")
            // Waiting for Alpha Camera to disappear waits out the search debounce.
            waitFor("Alpha Camera", shown = false)
            assertEquals(listOf("Beta Notes", "Hidden Notes"), shownNames())

            compose.onNodeWithContentDescription("Filter and sort").performClick()
            // After choosing the system type, the rows are Alpha Camera and Radio, neither of
            // which contains the typed "notes".
            compose.onNodeWithText(context.getString(R.string.app_type_system)).performClick()
            waitFor("Alpha Camera")
            assertEquals(listOf("Alpha Camera", "Radio"), shownNames())

            compose.onNodeWithContentDescription("Clear search query").performClick()
            compose.onNodeWithContentDescription("Filter and sort").performClick()
            compose.onNodeWithText(context.getString(R.string.filter_option_idate)).performClick()
            waitFor("Beta Notes")
            // Only the first three rows are checked: the installed apps by install time 3, 2 and
            // 1. The hidden ones follow in their own section.
            assertEquals(listOf("Gamma Store", "Beta Notes", "Alpha Camera"), shownNames().take(3))

            compose.onNode(hasSetTextAction()).performTextInput("nothing like this")
            // A query that matches nothing shows the not_found text.
            waitFor(context.getString(R.string.not_found))
        }
    }

    @Test
    fun enableIsOfferedForUnavailableSystemAppsOnlyWhenAllowed() {
        launch().use {
            // Without the allow flag in the restrictions, no enable button appears.
            compose.onNodeWithText(context.getString(R.string.enable)).assertDoesNotExist()
        }
        launch(allowEnable = true).use {
            waitFor(context.getString(R.string.enable))
            // One button: the unavailable user app gets none.
            assertEquals(1, compose.onAllNodesWithText(context.getString(R.string.enable)).fetchSemanticsNodes().size)
            // Clicking enable for the hidden system app ends in the error toast. waitUntil keeps
            // running the main looper until that toast appears.
            compose.onNodeWithText(context.getString(R.string.enable)).performClick()
            TestHost.waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.alert_enable_system_app_error_toast) }
        }
    }

    @Test
    fun packageAddedBroadcastReloadsTheList() {
        launch().use {
            // The package is installed before the broadcast, so the reload can find it. The
            // broadcast carries the package name in a package: URI.
            TestHost.installApp("org.example.fresh", "Fresh App")
            context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.fresh")))
            waitFor("Fresh App")
            // The reload also shows a toast naming the added package.
            assertEquals(context.getString(R.string.intent_package_added, "org.example.fresh"), ShadowToast.getTextOfLatestToast())
        }
    }
}
