/*
 * Runs each background worker directly, one startWork call at a time, against StubServer, then
 * inspects the records the server holds. setUp gives the device the UUID device-1 and cancels any
 * work already queued. state reads the last WorkInfo listed for a unique name. The tests cover the
 * activation record and its remote commands, package and system-app uploads, and system-app
 * metrics. They also cover the detail screen's remote version, the catalog's completeness rule and
 * periodic scheduling by the sync flags.
 */
package org.prilelix.packagesearch.data.worker

import android.app.Application
import android.os.Build
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prilelix.packagesearch.TestHost
import org.prilelix.packagesearch.TestHost.context
import org.prilelix.packagesearch.TestHost.waitUntil
import org.prilelix.packagesearch.data.local.AndroidVersionCatalog
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.stubs.StubServer
import org.prilelix.packagesearch.viewmodels.AppDetailViewModel
import org.prilelix.packagesearch.viewmodels.MainActivityViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

/** The background jobs, each run as the app builds it, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * Started again for every test, since JUnit builds a new instance for each test method.
     */
    private val server = StubServer.start()
    private val preferences get() = PreferenceDataStoreHelper.getInstance(context)
    private val workManager get() = WorkManager.getInstance(context)

    @Before
    fun setUp() {
        runBlocking { preferences.putPreference(RestrictionPreferenceKeys.UUID, "device-1") }
        workManager.cancelAllWork().result.get()
    }

    /**
     * Builds the worker outside WorkManager's queue and blocks for its result, so no constraints
     * or retry backoff apply.
     */
    private inline fun <reified W : ListenableWorker> run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<W>(context).build().startWork().get() }

    /**
     * Null when nothing was ever enqueued under that name.
     */
    private fun state(name: String) = workManager.getWorkInfosForUniqueWork(name).get().lastOrNull()?.state

    @Test
    fun activationRecordIsCreatedThenPatchedAndCommandsRun() {
        // The first run creates one devices record carrying the UUID, the service name and the
        // organisation.
        assertEquals(ListenableWorker.Result.success(), run<PeriodicActivationRecordWorker>())
        val created = server.records(StubServer.PING, "devices").single()
        assertEquals("device-1", created["uuid"].asString)
        assertEquals("package-search", created["service"].asString)
        assertEquals("UNLICENSED", created["organizationId"].asString)
        // Time since boot with sleep is at least the uptime, in nanoseconds.
        assertTrue(created["timeSinceBootSleepIncludedNs"].asLong >= created["timeSinceBootMs"].asLong * 1_000_000)

        // The command is queued with surrounding spaces, and the worker still acts on it.
        server.queueCommand("device-1", " SYNC_ALL ")
        assertEquals(ListenableWorker.Result.success(), run<PeriodicActivationRecordWorker>())
        val patched = server.records(StubServer.PING, "devices").single()
        // The next run patches the same record instead of adding one: the id is unchanged and
        // single() still holds.
        assertEquals(created["id"], patched["id"])
        // A recognised command is answered with success and enqueues the one-time system and
        // package syncs.
        assertEquals("success", patched["command"].asString)
        assertEquals(WorkInfo.State.ENQUEUED, state("OneTimeSystemSync"))
        assertEquals(WorkInfo.State.ENQUEUED, state("OneTimePackageSync"))

        server.queueCommand("device-1", "reboot")
        run<PeriodicActivationRecordWorker>()
        // reboot stays in the command field, unlike SYNC_ALL, which became success.
        assertEquals("reboot", server.records(StubServer.PING, "devices").single()["command"].asString)

        server.setDown(StubServer.PING, true)
        // With the ping server down, the worker asks to be retried.
        assertEquals(ListenableWorker.Result.retry(), run<PeriodicActivationRecordWorker>())
    }

    @Test
    fun packageSyncUploadsInstalledAndUnavailablePackages() {
        TestHost.installApp("org.example.user", "User")
        TestHost.installApp("org.example.hidden", "Hidden", system = true, hidden = true)
        assertEquals(ListenableWorker.Result.success(), run<PackageSyncWorker>())
        // Two runs still leave a single record for the device, as single() below checks.
        assertEquals(ListenableWorker.Result.success(), run<PackageSyncWorker>())

        val record = server.records(StubServer.PACKAGE_SYNC, "device_packages").single()
        assertEquals("device-1", record["device_id"].asString)
        val packages = record["packages"].asJsonArray.map { it.asString }
        // The hidden package is uploaded alongside the installed one.
        assertEquals(true, "org.example.user" in packages && "org.example.hidden" in packages)

        runBlocking { preferences.putPreference(RestrictionPreferenceKeys.UUID, "") }
        // A blank UUID makes the sync ask to be retried.
        assertEquals(ListenableWorker.Result.retry(), run<PackageSyncWorker>())
    }

    @Test
    fun systemAppSyncKeepsOneRecordPerOsMakeAndModel() {
        TestHost.installApp("org.example.system", "System App", system = true)
        run<SystemAppSyncWorker>()
        // Running twice keeps one record for this OS, make and model.
        run<SystemAppSyncWorker>()
        val records = server.records(StubServer.PACKAGE_SYNC, "device_packages")
        assertEquals(1, records.size)
        val system = records.single()["system_packages"].asJsonArray.map { it.asJsonObject }
            .single { it["packageName"].asString == "org.example.system" }
        assertEquals("System App", system["appName"].asJsonObject["value"].asString)

        val firstModel = Build.MODEL
        // A different model adds a second record beside the first instead of replacing it.
        ShadowBuild.setModel("Other Model")
        assertEquals(ListenableWorker.Result.success(), run<SystemAppSyncWorker>())
        assertEquals(listOf(firstModel, "Other Model").sorted(), server.records(StubServer.PACKAGE_SYNC, "device_packages").map { it["model"].asString }.sorted())
    }

    @Test
    fun systemAppMetricsReachTheServerAndExistingEntriesArePatched() {
        // Gives the package a signing certificate, so the worker can report its subject. The
        // signatures field is deprecated, hence the suppression.
        TestHost.installApp("org.example.system", "System App", system = true) {
            @Suppress("DEPRECATION")
            signatures = arrayOf(TestHost.signature)
        }
        // An existing entry for this package, make, model and OS, with only a de-DE label. The
        // worker must patch it instead of adding another.
        server.put(StubServer.PACKAGE_SYNC, "bloatware_packages", mapOf(
            "packageName" to "org.example.system", "make" to Build.MANUFACTURER, "model" to Build.MODEL,
            "os" to Build.VERSION.SDK_INT, "locale" to "de-DE", "appName" to "System-App"
        ))
        assertEquals(ListenableWorker.Result.success(), run<BloatwareSyncWorker>())

        val entry = server.records(StubServer.PACKAGE_SYNC, "bloatware_packages").single { it["packageName"].asString == "org.example.system" }
        // The host's en-US label now sits beside the existing de-DE one, and the count below shows
        // there is still one entry.
        assertEquals("System App", entry["appName"].asString)
        assertEquals("CN=stub", entry["signingSubject"].asString)
        val labels = entry["appLabels"].asJsonObject
        assertEquals("System-App", labels["de-DE"].asString)
        assertEquals("System App", labels["en-US"].asString)
        assertEquals(1, server.records(StubServer.PACKAGE_SYNC, "bloatware_packages").count { it["packageName"].asString == "org.example.system" })
    }

    @Test
    fun detailScreenShowsTheServersLatestVersion() {
        // The server holds version 2.0, code 20, for the package.
        server.put(StubServer.VERSION_SYNC, "package_versions", mapOf(
            "package_name" to "org.example.user", "latest_version" to "2.0", "latest_version_code" to 20
        ))
        TestHost.installApp("org.example.user", "User")
        // Settled first, so the view model's startup coroutines are done before the fetch.
        val viewModel = AppDetailViewModel(context as Application, "org.example.user").also(TestHost::settle)
        runBlocking { viewModel.fetchRemoteVersionFor() }
        // The result may be set later, so the test polls while running the main looper.
        waitUntil { viewModel.remoteVersionInfo.value != null }
        assertEquals("2.0", viewModel.remoteVersionInfo.value!!.latest_version)
        assertEquals(20L, viewModel.remoteVersionInfo.value!!.latest_version_code)
    }

    @Test
    fun catalogIsTakenOnlyWhenItCoversEveryKnownLevel() = runBlocking {
        // One entry per level already known, with 37 given a distinctive version so the test can
        // see which catalog was taken.
        val complete = AndroidVersionCatalog.labels.value.keys.map { level ->
            """{"version":"${if (level == 37) "17 Preview" else "v$level"}","apiLevel":$level}"""
        }
        // drop(1) leaves out one known level, so this catalog is rejected and 37 keeps its earlier
        // label.
        server.publish(StubServer.CATALOG, "/api/android_versions.json", """{"items":[${complete.drop(1).joinToString(",")}]}""")
        AndroidVersionCatalog.refresh(context)
        assertNotEquals("Android 17 Preview (API 37)", AndroidVersionCatalog.labels.value[37])

        // A catalog covering every known level is taken and also cached in DataStore.
        server.publish(StubServer.CATALOG, "/api/android_versions.json", """{"items":[${complete.joinToString(",")}]}""")
        AndroidVersionCatalog.refresh(context)
        assertEquals("Android 17 Preview (API 37)", AndroidVersionCatalog.labels.value[37])
        assertEquals(true, preferences.getFirstPreference(RestrictionPreferenceKeys.ANDROID_VERSIONS_JSON, "").first().contains("17 Preview"))
    }

    @Test
    fun periodicWorkFollowsTheSyncFlags() {
        val viewModel = MainActivityViewModel(context as Application).also(TestHost::settle)
        runBlocking {
            // With both flags on, all four periodic jobs end up enqueued.
            preferences.putPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED, "true")
            preferences.putPreference(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN, "true")
        }
        viewModel.schedulePeriodicWork()
        val names = listOf("PeriodicActivationRecord", "PeriodicPackageSync", "PeriodicSystemSync", "PeriodicBloatwareSync")
        waitUntil { names.all { state(it) == WorkInfo.State.ENQUEUED } }

        runBlocking {
            preferences.putPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED, "false")
            preferences.putPreference(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN, "false")
        }
        // With the flags off, the three syncs are cancelled but the activation record stays
        // enqueued.
        viewModel.schedulePeriodicWork()
        waitUntil { names.drop(1).all { state(it) == WorkInfo.State.CANCELLED } }
        assertEquals(WorkInfo.State.ENQUEUED, state("PeriodicActivationRecord"))
    }
}
