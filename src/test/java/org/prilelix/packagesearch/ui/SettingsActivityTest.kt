/*
 * Robolectric UI tests for SettingsActivity. They check that its switches write string
 * preferences, and that WorkManager unique work follows those preferences once
 * MainActivityViewModel schedules it. They also check that an administrator flag shows a policy
 * note, and that the project cards open a resolvable store page or toast when no activity can
 * handle the link. Preferences and work states are polled through TestHost.waitUntil, because the
 * writes and scheduling happen asynchronously.
 */
package org.prilelix.packagesearch.ui

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.TestHost
import org.prilelix.packagesearch.TestHost.context
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.viewmodels.MainActivityViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The 1000dp height keeps the switches and project cards on screen without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1000dp")
class SettingsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val preferences get() = PreferenceDataStoreHelper.getInstance(context)
    private val workManager get() = WorkManager.getInstance(context)
    /**
     * Only the newest WorkInfo of the unique work counts; null means the name has never been
     * enqueued.
     */
    private fun state(name: String) = workManager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state
    /**
     * Blocks on the first emitted value, with "" when the key is unset.
     */
    private fun stored(key: androidx.datastore.preferences.core.Preferences.Key<String>) =
        runBlocking { preferences.getFirstPreference(key, "").first() }
    private fun open() = androidx.test.core.app.ActivityScenario.launch(SettingsActivity::class.java)

    @Test
    fun switchWritesItsPreferenceAndTheScheduleFollows() {
        // Cancelling everything first makes the states asserted below come from this test alone.
        workManager.cancelAllWork().result.get()
        open().use {
            compose.onNodeWithText(context.getString(R.string.version_tracking_title)).assertExists()
            // Opening the screen is enough to find activationReportWorker enqueued.
            assertEquals(WorkInfo.State.ENQUEUED, state("activationReportWorker"))
            // The switches are picked by position, so index 0 must stay the version tracking
            // switch.
            val versionTracking = compose.onAllNodes(isToggleable())[0]
            versionTracking.assertIsOff().performClick()
            TestHost.waitUntil { stored(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED) == "true" }
            versionTracking.assertIsOn()

            // A separate view model schedules the periodic work, which follows the stored tracking
            // value: "true" enqueues PeriodicPackageSync.
            val viewModel = MainActivityViewModel(context as Application).also(TestHost::settle)
            viewModel.schedulePeriodicWork()
            TestHost.waitUntil { state("PeriodicPackageSync") == WorkInfo.State.ENQUEUED }

            versionTracking.performClick()
            TestHost.waitUntil { stored(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED) == "false" }
            viewModel.schedulePeriodicWork()
            // Once tracking is stored as "false", scheduling again cancels the periodic sync.
            TestHost.waitUntil { state("PeriodicPackageSync") == WorkInfo.State.CANCELLED }
        }
    }

    @Test
    fun policyNoteShowsWhenTheAdministratorTurnsASyncOn() {
        // The administrator flag is written before the screen opens, so the first render already
        // sees it.
        runBlocking { preferences.putPreference(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN, "true") }
        open().use {
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText(context.getString(R.string.sysapp_by_policy)).fetchSemanticsNodes().size == 1
            }
            // Index 1 is the switch for the system sync, shown on because the administrator turned
            // it on.
            compose.onAllNodes(isToggleable())[1].assertIsOn()
        }
    }

    @Test
    fun projectCardOpensItsStorePageOrSaysNothingCan() {
        val storePage = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.prilelix.managedsettings"))
        // Only the market link resolves, to a fake store activity; the next started activity must
        // carry that same URI.
        shadowOf(context.packageManager).addResolveInfoForIntent(storePage, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.store"; name = "com.example.store.Details" }
        })
        open().use {
            compose.onNodeWithText(context.getString(R.string.project_managed_settings_title)).performClick()
            assertEquals(storePage.data, shadowOf(context as Application).nextStartedActivity.data)

            // Nothing resolves the info card's link, so the screen shows the no-browser toast
            // instead.
            compose.onNodeWithText(context.getString(R.string.project_managed_info_title)).performClick()
            assertEquals(context.getString(R.string.toast_no_browser), ShadowToast.getTextOfLatestToast())
        }
    }
}
