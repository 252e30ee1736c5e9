/*
 * Robolectric UI tests for the app detail screen, each launching AppDetailActivity for one package
 * name and waiting on the Compose tree for expected text. Packages come from TestHost.installApp.
 * Managed configurations come from the shadow DevicePolicyManager. The newer version comes from
 * StubServer records. Each scenario is closed by `use` at the end of its test, and clipboard
 * contents are read back to check what the copy actions wrote.
 */
package org.prilelix.packagesearch.ui

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.security.MessageDigest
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
import org.prilelix.packagesearch.stubs.StubServer
import org.prilelix.packagesearch.viewmodels.AppDetailViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tests look nodes up by text and never scroll, so the 4000dp height gives the detail page
 * room to lay out everything they look for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class AppDetailActivityTest {
    /**
     * The empty rule launches nothing itself; it finds the activity each test starts through
     * ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The package name travels in the "PACKAGE_NAME" extra. TestHost.settle runs with the detail
     * view model's class before the scenario is handed back, and callers close it with `use`.
     */
    private fun open(packageName: String): ActivityScenario<AppDetailActivity> =
        ActivityScenario.launch<AppDetailActivity>(Intent(context, AppDetailActivity::class.java).putExtra("PACKAGE_NAME", packageName))
            .also { TestHost.settle(it, AppDetailViewModel::class.java) }

    /**
     * Waits up to 10 seconds for any node whose text contains the given text (substring match),
     * and throws if none appears in that time.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * If the clipboard holds no clip, the safe calls yield null and toString() turns it into the
     * text "null", so a comparison then fails instead of throwing.
     */
    private val clipboardText get() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun detailsShowTheInstalledPackageAndCopyAHash() {
        // The store is installed first so the signed app's installer name can be shown as "Store".
        TestHost.installApp("com.example.store", "Store")
        TestHost.installApp("org.example.signed", "Signed App", installer = "com.example.store") {
            versionName = "3.1.4"
            @Suppress("DEPRECATION")
            signatures = arrayOf(TestHost.signature)
            requestedPermissions = arrayOf(Manifest.permission.CAMERA)
            // Flags line up by index with requestedPermissions, so CAMERA is marked granted.
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        open("org.example.signed").use {
            waitFor("3.1.4")
            compose.onNodeWithText("Store").assertExists()
            compose.onNodeWithText(Manifest.permission.CAMERA).assertExists()
            compose.onNodeWithText(context.getString(R.string.app_details_permissions_granted)).assertExists()
            // The stub certificate has the same subject and issuer, so "CN=stub" appears twice.
            assertEquals(2, compose.onAllNodesWithText("CN=stub").fetchSemanticsNodes().size)

            // The expected fingerprint is each digest byte as two uppercase hex digits joined by
            // colons, e.g. bytes 0x0a, 0xff give "0A:FF".
            val sha256 = MessageDigest.getInstance("SHA-256").digest(TestHost.signature.toByteArray())
                .joinToString(":") { "%02X".format(it) }
            compose.onNodeWithText(sha256).performClick()
            assertEquals(sha256, clipboardText)
        }
    }

    @Test
    fun unknownPackageShowsNotFound() {
        open("org.example.absent").use {
            waitFor(context.getString(R.string.app_details_not_found))
        }
    }

    @Test
    fun managedConfigsShowUnderSchemaTitlesAndCopyAndRefresh() {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName("com.example.dpc", "com.example.dpc.AdminReceiver")
        // The app needs a device owner that delegates DELEGATION_APP_RESTRICTIONS to it before its
        // own restrictions can be shown.
        shadowOf(dpm).setDeviceOwner(admin)
        dpm.setDelegatedScopes(admin, context.packageName, listOf(DevicePolicyManager.DELEGATION_APP_RESTRICTIONS))
        shadowOf(dpm).setApplicationRestrictions(context.packageName, Bundle().apply {
            putBoolean("enable_package_version_sync", true)
        })
        open(context.packageName).use {
            val title = context.getString(R.string.mc_title_enable_package_version_sync)
            // The key is shown under its schema title, in the form "title: value".
            waitFor("$title: true")
            compose.onNodeWithText("Copy").performClick()
            assertEquals("$title: true\n", clipboardText)

            shadowOf(dpm).setApplicationRestrictions(context.packageName, Bundle().apply {
                putBoolean("enable_package_version_sync", true)
                putBoolean("allow_enable_unavailable_apps", false)
            })
            // The new key only appears after the refresh button reads the restrictions again.
            compose.onNodeWithContentDescription("Refresh managed configurations").performClick()
            waitFor(context.getString(R.string.mc_title_allow_enable_unavailable_apps_system_apps) + ": false")
        }
    }

    @Test
    fun managedConfigsWithoutTheScopeShowWhy() {
        // No device owner or delegation is set up here, so the screen shows the missing-scope
        // text.
        open(context.packageName).use {
            waitFor(context.getString(R.string.app_details_missing_delegated_scope))
        }
    }

    @Test
    fun trackedVersionShowsTheServersNewerVersion() {
        // start() clears what earlier tests stored. The record gives the package's latest version
        // name and code.
        StubServer.start().put(StubServer.VERSION_SYNC, "package_versions", mapOf(
            "package_name" to "org.example.old", "latest_version" to "9.0", "latest_version_code" to 90
        ))
        runBlocking {
            // The preference holds strings, so tracking is switched on with "true".
            PreferenceDataStoreHelper.getInstance(context).putPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED, "true")
        }
        TestHost.installApp("org.example.old", "Old App")
        open("org.example.old").use {
            // The newer version is shown as "name (code)", here "9.0 (90)".
            waitFor("9.0 (90)")
            compose.onNodeWithText(context.getString(R.string.version_update_available_text)).assertExists()
        }
    }
}
