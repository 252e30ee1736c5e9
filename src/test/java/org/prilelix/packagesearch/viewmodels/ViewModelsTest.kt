/*
 * Robolectric tests that drive the view models directly, without any UI. AppInfoViewModel is
 * checked for its split of installed and unavailable apps, and AppDetailViewModel for the details
 * of one package. MainActivityViewModel is checked for how a managed configuration becomes stored
 * preferences and one-time sync work. ManagedConfigTitleLookup and formatManagedConfigItems are
 * checked for how configuration keys become titles and copyable text. Asynchronous results are
 * awaited by polling with TestHost.waitUntil on loading flags, stored preferences or work states.
 */
package org.prilelix.packagesearch.viewmodels

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.RestrictionEntry
import android.content.RestrictionsManager
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.JsonParser
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prilelix.packagesearch.AppInfoViewModel
import org.prilelix.packagesearch.ManagedConfigItem
import org.prilelix.packagesearch.R
import org.prilelix.packagesearch.TestHost
import org.prilelix.packagesearch.TestHost.context
import org.prilelix.packagesearch.TestHost.waitUntil
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.ui.formatManagedConfigItems
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    /**
     * Robolectric's context is the Application instance the view models need.
     */
    private val application get() = context as Application

    @Test
    fun loadAppDetailsSplitsInstalledAndUnavailableApps() {
        // The store is installed so the user app's installer resolves to the name "Store".
        TestHost.installApp("com.example.store", "Store")
        TestHost.installApp("org.example.user", "Zeta User", installer = "com.example.store")
        TestHost.installApp("org.example.system", "Alpha System", system = true)
        // A hidden system app is expected to leave the installed list and appear only among the
        // unavailable apps.
        TestHost.installApp("org.example.hidden", "Hidden System", system = true, hidden = true)

        val viewModel = AppInfoViewModel(application)
        // The screen leaves its loading state on the ready flag, so the installed list is out by
        // then.
        var installedWhenReady = -1
        // On Dispatchers.Unconfined the coroutine runs at once up to first { it }, then resumes
        // right when the ready flag turns true. It records the list size at that moment, which
        // must equal the final size.
        CoroutineScope(Dispatchers.Unconfined).launch {
            viewModel.isDataReady.first { it }
            installedWhenReady = viewModel.appDetailsList.value.size
        }
        waitUntil { viewModel.isLoadComplete.value }

        val installed = viewModel.appDetailsList.value
        assertEquals(installed.size, installedWhenReady)
        val names = installed.map { it.appName }
        // The installed list is sorted by app name: "Alpha System", "Store", "Zeta User".
        assertEquals(names.sorted(), names)
        val user = installed.single { it.appInfo.packageName == "org.example.user" }
        assertEquals("Store", user.installSourceAppName)
        assertFalse(user.appInfo.isSystemApp)
        // A system app without an installer reports "Preloaded" as its install source.
        assertEquals("Preloaded", installed.single { it.appInfo.packageName == "org.example.system" }.installSourceAppName)

        // Only the hidden app is unavailable; it is reported as disabled and with "Unknown" as its
        // version name.
        val unavailable = viewModel.unavailableAppDetailsList.value.single()
        assertEquals("org.example.hidden", unavailable.appInfo.packageName)
        assertTrue(unavailable.isUnavailable)
        assertFalse(unavailable.appInfo.isEnabled)
        assertEquals("Unknown", unavailable.appInfo.versionName)
    }

    /**
     * The flags match requestedPermissions by index: CAMERA has the granted flag, INTERNET has 0.
     * The activity is exported, and the service is left with its default export value.
     */
    private fun installSignedApp(): PackageInfo = TestHost.installApp("org.example.signed", "Signed App", installer = "com.example.store") {
        @Suppress("DEPRECATION")
        signatures = arrayOf(TestHost.signature)
        requestedPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.INTERNET)
        requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED, 0)
        activities = arrayOf(ActivityInfo().also {
            it.name = "org.example.signed.ui.MainScreenActivity"
            it.packageName = packageName
            it.applicationInfo = applicationInfo
            it.exported = true
        })
        services = arrayOf(ServiceInfo().also {
            it.name = "org.example.signed.SyncService"
            it.packageName = packageName
            it.applicationInfo = applicationInfo
        })
    }

    @Test
    fun appDetailsCarryPermissionsActivitiesManifestAndCertificate() {
        TestHost.installApp("com.example.store", "Store")
        installSignedApp()
        val viewModel = AppDetailViewModel(application, "org.example.signed").also(TestHost::settle)
        waitUntil { !viewModel.isLoading.value }

        val details = viewModel.appDetails.value!!
        assertEquals("Store", details.installSourceAppName)
        // Grant states follow requestedPermissions order: CAMERA granted, INTERNET not.
        assertEquals(listOf(true, false), details.permissions.map { it.isGranted })
        val activity = viewModel.activities.value.single()
        // The activity has no label set, so the expected label is the words of its simple class
        // name.
        assertEquals("Main Screen Activity", activity.label)
        assertTrue(activity.exported)
        assertEquals(listOf("org.example.signed.SyncService"), viewModel.manifestInfo.value[context.getString(R.string.app_details_services_title)])
        // The package declares no permissions of its own, so this entry must be present as an
        // empty list; a missing key would give null and fail.
        assertEquals(emptyList<String>(), viewModel.manifestInfo.value[context.getString(R.string.manifest_permissions_title)])

        val certificate = details.signingCertificates.single()
        assertEquals("CN=stub", certificate.subject)
        assertEquals("CN=stub", certificate.issuer)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(TestHost.signature.toByteArray())
            .joinToString(":") { "%02X".format(it) }
        // signatureHashes maps algorithm names to fingerprints, in the same colon-separated
        // uppercase hex form as above.
        assertEquals(sha256, details.signatureHashes.single()["sha256"])
        // Without the delegated scope the managed configurations give the error text.
        assertEquals(context.getString(R.string.app_details_missing_delegated_scope), viewModel.managedConfigsError.value)
    }

    @Test
    fun unknownPackageLoadsNoDetails() {
        val viewModel = AppDetailViewModel(application, "org.example.absent").also(TestHost::settle)
        // The loading flag still clears for a package that is not installed; the details stay
        // null.
        waitUntil { !viewModel.isLoading.value }
        assertNull(viewModel.appDetails.value)
    }

    @Test
    fun managedConfigStoresAdminFlagsAndSyncsOnceWhenAFlagTurnsOn() {
        val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        // The restrictions mix two flags with a nested bundle holding a string array, to check how
        // nesting reaches the stored JSON.
        shadowOf(restrictionsManager).setApplicationRestrictions(Bundle().apply {
            putBoolean("enable_system_apps_database_sync", true)
            putBoolean("allow_enable_unavailable_apps", true)
            putBundle("extra", Bundle().apply { putStringArray("list", arrayOf("a", "b")) })
        })
        val workManager = WorkManager.getInstance(context)
        // Both one-time works are cancelled first so an ENQUEUED state below can only come from
        // this apply.
        workManager.cancelUniqueWork("OneTimeSystemSync").result.get()
        workManager.cancelUniqueWork("OneTimePackageSync").result.get()
        val preferences = PreferenceDataStoreHelper.getInstance(context)
        // Stored values are strings, with "" when the key is unset.
        fun stored(key: androidx.datastore.preferences.core.Preferences.Key<String>) = runBlocking { preferences.getFirstPreference(key, "").first() }
        fun state(name: String) = workManager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state

        val viewModel = MainActivityViewModel(application).also(TestHost::settle)
        viewModel.fetchAndApplyManagedConfig()
        // The JSON preference is written during the apply, so a non-empty value is the signal to
        // go on.
        waitUntil { stored(RestrictionPreferenceKeys.LATEST_MANAGED_CONFIG_JSON).isNotEmpty() }

        assertEquals("true", stored(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN))
        // The absent version tracking key is stored as "false", not left unset.
        assertEquals("false", stored(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED_ADMIN))
        assertEquals("true", stored(RestrictionPreferenceKeys.UNAVAILABLE_PACKAGES_ENABLE))
        assertEquals("true", stored(RestrictionPreferenceKeys.MANAGED_CONFIG_ENABLED))
        // Both sides are parsed so key order and spacing don't matter; the nested bundle must
        // become an object holding an array.
        assertEquals(
            JsonParser.parseString("""{"enable_system_apps_database_sync":true,"allow_enable_unavailable_apps":true,"extra":{"list":["a","b"]}}"""),
            JsonParser.parseString(stored(RestrictionPreferenceKeys.LATEST_MANAGED_CONFIG_JSON))
        )
        assertEquals(WorkInfo.State.ENQUEUED, state("OneTimeSystemSync"))
        // Only the system sync flag was turned on, so only OneTimeSystemSync is enqueued.
        assertNotEquals(WorkInfo.State.ENQUEUED, state("OneTimePackageSync"))

        // Applying the same configuration again does not sync again.
        workManager.cancelUniqueWork("OneTimeSystemSync").result.get()
        // Blanking the stored JSON gives the wait below a fresh signal. The admin flags stay
        // "true", so no flag turns from off to on.
        runBlocking { preferences.putPreference(RestrictionPreferenceKeys.LATEST_MANAGED_CONFIG_JSON, "") }
        viewModel.fetchAndApplyManagedConfig()
        waitUntil { stored(RestrictionPreferenceKeys.LATEST_MANAGED_CONFIG_JSON).isNotEmpty() }
        assertNotEquals(WorkInfo.State.ENQUEUED, state("OneTimeSystemSync"))
    }

    @Test
    fun managedConfigTitlesAndTextFormat() {
        val server = RestrictionEntry(RestrictionEntry.TYPE_STRING, "host").apply { title = "Server host" }
        val servers = RestrictionEntry.createBundleArrayEntry(
            "servers",
            arrayOf(RestrictionEntry.createBundleEntry("server", arrayOf(server)))
        ).apply { title = "Servers" }
        val untitled = RestrictionEntry(RestrictionEntry.TYPE_BOOLEAN, "plain")
        // The lookup is built from the schema: a titled bundle array holding a titled string
        // entry, plus an entry with no title.
        val lookup = ManagedConfigTitleLookup.fromRestrictions(listOf(servers, untitled))

        // An indexed key keeps its index after the array's title, so "servers[1]" becomes
        // "Servers[1]".
        assertEquals("Servers[1]", lookup.displayNameFor("servers[1]", listOf("servers")))
        // A nested key is found through its path, so "host" under "servers" gets the title "Server
        // host".
        assertEquals("Server host", lookup.displayNameFor("host", listOf("servers", "host")))
        // Without a title, or without any schema entry at all, the raw key is shown.
        assertEquals("plain", lookup.displayNameFor("plain", listOf("plain")))
        assertEquals("other", lookup.displayNameFor("other", listOf("other")))

        val items = listOf(
            ManagedConfigItem.Group("servers", listOf(ManagedConfigItem.Value("host", "a.example", "Server host")), "Servers"),
            ManagedConfigItem.Value("plain", "true")
        )
        // A group prints its title and a colon, then its children indented four spaces; every line
        // ends in a newline.
        assertEquals("Servers:\n    Server host: a.example\nplain: true\n", formatManagedConfigItems(items))
        // With useRawKeys, keys stand in for titles throughout.
        assertEquals("servers:\n    host: a.example\nplain: true\n", formatManagedConfigItems(items, useRawKeys = true))
    }
}
