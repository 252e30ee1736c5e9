/*
 * Checks the local data helpers on Robolectric's host. The first test covers how a UUID is found,
 * in turn, in DataStore, SharedPreferences and a partner content provider. The others cover the
 * tracked and system package lists that AppDataHelper stores, and the Android version catalog's
 * merge and parse rules. In the UUID test, each step empties the earlier sources so that the next
 * fallback is the one used.
 */
package org.prilelix.packagesearch.data.local

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prilelix.packagesearch.TestHost
import org.prilelix.packagesearch.TestHost.context
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    /**
     * A getter, so each use asks getInstance again.
     */
    private val preferences get() = PreferenceDataStoreHelper.getInstance(context)

    /**
     * Reads the key's current value once; an unset key gives the empty string.
     */
    private fun stored(key: androidx.datastore.preferences.core.Preferences.Key<String>) =
        runBlocking { preferences.getFirstPreference(key, "").first() }

    /** A partner app's UUID provider, as content://<package>.uuid with a shared_uuid column. */
    private class PartnerUuidProvider(private val uuid: String) : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns one row with the same UUID, whatever the URI, projection or
         * selection.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("shared_uuid")).apply { addRow(arrayOf(uuid)) }
        /**
         * Writes do nothing: insert returns null and delete and update report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun uuidComesFromDataStoreThenSharedPrefsThenPartnersThenIsNew() = runBlocking {
        val shared = context.getSharedPreferences("shared_uuid", Context.MODE_PRIVATE)
        // Registered under the partner authority before any lookup, so the partner step can find
        // it.
        ShadowContentResolver.registerProviderInternal("org.prilelix.managedsettings.uuid", PartnerUuidProvider("partner-uuid"))
        shared.edit().putString("uuid", "shared-uuid").commit()
        preferences.putPreference(RestrictionPreferenceKeys.UUID, "local-uuid")
        // With all three sources filled, the DataStore value wins.
        assertEquals("local-uuid", UuidUtils.resolveOrCreateUuid(context))

        // A blank DataStore value counts as missing; the shared one is copied into DataStore.
        preferences.putPreference(RestrictionPreferenceKeys.UUID, "")
        assertEquals("shared-uuid", UuidUtils.resolveOrCreateUuid(context))
        assertEquals("shared-uuid", stored(RestrictionPreferenceKeys.UUID))

        preferences.putPreference(RestrictionPreferenceKeys.UUID, "")
        shared.edit().clear().commit()
        // With DataStore blank and SharedPreferences cleared, the partner's value is returned and
        // written into SharedPreferences.
        assertEquals("partner-uuid", UuidUtils.resolveOrCreateUuid(context))
        assertEquals("partner-uuid", shared.getString("uuid", null))

        preferences.putPreference(RestrictionPreferenceKeys.UUID, "")
        shared.edit().clear().commit()
        // Removing the provider leaves no source at all, so a new UUID is made.
        ShadowContentResolver.reset()
        val created = UuidUtils.resolveOrCreateUuid(context)
        assertNotEquals("partner-uuid", created)
        // 36 characters is the hyphenated UUID text form.
        assertEquals(36, created.length)
        // The new value is saved to both DataStore and SharedPreferences.
        assertEquals(created, stored(RestrictionPreferenceKeys.UUID))
        assertEquals(created, shared.getString("uuid", null))
    }

    @Test
    fun trackedPackagesAreInstalledThenUnavailableWithoutRepeats() {
        // b.two is in both lists. The merged list keeps the installed order first and drops the
        // second b.two.
        AppDataHelper.setTrackedPackagesFromViewModel(context, listOf("a.one", "b.two"), listOf("b.two", "c.three"))
        assertEquals(listOf("a.one", "b.two", "c.three"), AppDataHelper.getAllTrackedPackages(context))

        TestHost.installApp("org.example.hidden", "Hidden", system = true, hidden = true)
        // Rebuilt from the host's packages. This app's own package is included, and the hidden one
        // comes last, after the installed ones.
        AppDataHelper.updateTrackedPackagesFromSystem(context)
        val tracked = AppDataHelper.getAllTrackedPackages(context)
        assertTrue(tracked.contains(context.packageName))
        assertEquals("org.example.hidden", tracked.last())
    }

    @Test
    fun systemPackagesKeepLabelLocaleAndLauncherEntry() {
        TestHost.installApp("org.example.user", "User App")
        // The quoted label checks that quotes come back unchanged after storage.
        TestHost.installApp("org.example.system", "System \"Quoted\" App", system = true)
        TestHost.installApp("org.example.hiddensystem", "Hidden System", system = true, hidden = true)
        AppDataHelper.updateSystemPackagesFromSystem(context)

        val stored = AppDataHelper.getAllSystemPackages(context).associateBy { it["packageName"] }
        // Only system packages are stored, hidden ones included; the user app is left out.
        assertEquals(setOf("org.example.system", "org.example.hiddensystem"), stored.keys)
        val system = stored.getValue("org.example.system")
        // The label is stored as a value together with its locale, en-US here.
        assertEquals(mapOf("value" to "System \"Quoted\" App", "locale" to "en-US"), system["appName"])
        // The installed package declares no launcher activity, so userFacing is false.
        assertEquals(false, system["userFacing"])

        // Stored text that cannot be parsed gives an empty list instead of an error.
        runBlocking { preferences.putPreference(RestrictionPreferenceKeys.SYSTEM_PACKAGES, "not json") }
        assertEquals(emptyList<Map<String, Any>>(), AppDataHelper.getAllSystemPackages(context))
    }

    @Test
    fun cachedCatalogIsMergedOverTheFallback() = runBlocking {
        preferences.putPreference(
            RestrictionPreferenceKeys.ANDROID_VERSIONS_JSON,
            """{"items":[{"version":"15 QPR","apiLevel":35},{"version":"18","apiLevel":38}]}"""
        )
        // No catalog is served here, so the labels are the fallback with the cache on top.
        AndroidVersionCatalog.refresh(context)
        // 35 comes from the cache over the fallback label, 38 exists only in the cache, and 34 is
        // still the fallback's.
        val labels = AndroidVersionCatalog.labels.value
        assertEquals("Android 15 QPR (API 35)", labels[35])
        assertEquals("Android 18 (API 38)", labels[38])
        assertEquals("Android 14 (API 34)", labels[34])
    }

    @Test
    fun catalogParseRules() {
        // Per the expected map, level 10000 is labelled Beta whatever its version, and the entries
        // with a blank version and with 0 are dropped. That leaves 16 as the label for 36.
        val parsed = AndroidVersionCatalog.parseLabels(
            """{"items":[{"version":"TBD","apiLevel":10000},{"version":"","apiLevel":36},{"version":"0","apiLevel":0},{"version":"16","apiLevel":36}]}"""
        )
        assertEquals(mapOf(10000 to "Android Beta (API 10000)", 36 to "Android 16 (API 36)"), parsed)
        // Empty text, broken JSON and an empty items array each give null.
        assertNull(AndroidVersionCatalog.parseLabels(""))
        assertNull(AndroidVersionCatalog.parseLabels("{broken"))
        assertNull(AndroidVersionCatalog.parseLabels("""{"items":[]}"""))
        // True only when the first map has every key of the second; extra keys in the first map do
        // not matter.
        assertTrue(AndroidVersionCatalog.containsAllKnownApiLevels(mapOf(1 to "a", 2 to "b"), mapOf(1 to "x")))
        assertTrue(!AndroidVersionCatalog.containsAllKnownApiLevels(mapOf(1 to "a"), mapOf(1 to "x", 2 to "y")))
    }
}
