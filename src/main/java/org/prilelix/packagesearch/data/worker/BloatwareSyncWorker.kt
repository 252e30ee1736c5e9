/*
 * Runs as a WorkManager coroutine job that reads the device's system app metrics, looks up the
 * stored entries for this make, model and OS level once, and then writes one payload per app. Each
 * metric is matched against that lookup by package name and sent as a PATCH when an entry exists
 * or a POST when none does. A failed lookup, a failed write or any thrown exception ends the run
 * with retry; only a run in which every write succeeds returns success.
 */
package org.prilelix.packagesearch.data.worker

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.prilelix.packagesearch.data.local.AppDataHelper
import org.prilelix.packagesearch.data.remote.BloatwarePackagePayload
import org.prilelix.packagesearch.data.remote.PackageSyncApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Uploads the metrics of every system app to the system apps database, one entry per package,
 * make, model and OS level: an entry that exists is patched, with its labels in other locales kept,
 * and a missing one is created.
 */
class BloatwareSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        Log.d("PING PKG service", "Bloatware sync worker started")

        try {
            val metrics = AppDataHelper.collectSystemAppMetrics(applicationContext)
            // The first locale of the configuration names the language of this device's labels;
            // its tag, such as en-US, becomes the key this device's app names are stored under.
            val locale = applicationContext.resources.configuration.locales.get(0).toLanguageTag()

            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()
            // A new client and service are built on each run and used only inside this call.
            val apiService = Retrofit.Builder()
                .baseUrl("https://ping.packagesync.example")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PackageSyncApiService::class.java)

            // One lookup for this device type; its entries are matched to the packages by name.
            val lookupResponse = apiService.findBloatwarePackages(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
            // Without the lookup the worker can't tell which packages need a patch and which need
            // a create, so it stops before writing anything instead of creating entries that may
            // already exist.
            if (!lookupResponse.isSuccessful) {
                Log.e("PING PKG service", "Failed to lookup system app entries. Code: ${lookupResponse.code()}")
                return Result.retry()
            }
            // A null body or null data gives an empty map, so every metric is then created; if two
            // entries share a package name, associateBy keeps the last one.
            val existingEntries = lookupResponse.body()?.data.orEmpty().associateBy { it.packageName }

            var failures = 0
            for (metric in metrics) {
                val existing = existingEntries[metric.packageName]
                // Labels are kept per locale, so devices in other languages add to an entry
                // instead of overwriting its name.
                val appLabels = buildMap {
                    // Later puts win: with stored labels {de: Kamera}, a stored locale fr with
                    // name Caméra, and this device on en-US naming it Camera, the map becomes {de:
                    // Kamera, fr: Caméra, en-US: Camera}, and this device's own label replaces any
                    // older one under the same tag.
                    existing?.appLabels?.let { putAll(it) }
                    if (existing?.locale != null && existing.appName != null) put(existing.locale, existing.appName)
                    put(locale, metric.appName)
                }
                val payload = BloatwarePackagePayload(
                    appName = metric.appName,
                    appLabels = appLabels,
                    packageName = metric.packageName,
                    make = Build.MANUFACTURER,
                    model = Build.MODEL,
                    os = Build.VERSION.SDK_INT,
                    osBuild = Build.ID ?: "",
                    spl = Build.VERSION.SECURITY_PATCH ?: "",
                    locale = locale,
                    userFacing = metric.userFacing,
                    apkSizeBytes = metric.apkSizeBytes,
                    minSdk = metric.minSdk,
                    targetSdk = metric.targetSdk,
                    updatedSystemApp = metric.updatedSystemApp,
                    declaredPermissions = metric.declaredPermissions,
                    sourceDir = metric.sourceDir,
                    originalSourceDir = metric.originalSourceDir,
                    signingSha256 = metric.signingSha256,
                    signingSubject = metric.signingSubject,
                    versionName = metric.versionName,
                    versionCode = metric.versionCode,
                )
                // The id from the lookup decides the method: a matched entry is patched in place,
                // an unmatched package gets a new entry.
                val response = if (existing != null) {
                    apiService.updateBloatwarePackage(existing.id, payload)
                } else {
                    apiService.createBloatwarePackage(payload)
                }
                // A failure is counted but the loop goes on, so one rejected package doesn't stop
                // the remaining packages from syncing.
                if (!response.isSuccessful) {
                    failures++
                    Log.e("PING PKG service", "Failed to sync ${metric.packageName}. Code: ${response.code()}")
                }
            }

            // Entries already sent are patched, not duplicated, when the retry runs.
            return if (failures == 0) {
                Log.d("PING PKG service", "System app metrics synced: ${metrics.size} packages.")
                Result.success()
            } else {
                // A retry reruns the whole job, including the lookup and the packages that already
                // succeeded.
                Result.retry()
            }
        } catch (e: Exception) {
            // Exceptions from collecting metrics, reading the locale and the network calls all end
            // here, and each of them is retried.
            Log.e("PING PKG service", "Network error occurred: ${e.stackTraceToString()}")
            return Result.retry()
        }
    }
}
