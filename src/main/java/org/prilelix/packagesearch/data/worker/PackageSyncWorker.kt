/*
 * Uploads the device's tracked package list to a remote service as a WorkManager job, keeping one
 * server record per stored device UUID. doWork reads the UUID from preferences and refreshes the
 * tracked package snapshot through AppDataHelper. It then builds a JSON body with the device
 * fields and creates a Retrofit client. It looks up records for the UUID and updates the first one
 * found, or creates a record when none exists. Every failure path returns Result.retry so
 * WorkManager runs the job again, and only a successful final upload returns success.
 */
package org.prilelix.packagesearch.data.worker

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.prilelix.packagesearch.data.local.AppDataHelper
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.data.remote.PackageSyncApiService
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PackageSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Singleton preference store, used here only to read the device UUID.
     */
    private val preferenceHelper = PreferenceDataStoreHelper.getInstance(context)

    override suspend fun doWork(): Result {
        Log.d("PING PKG service", "Package sync worker started")

    try {
        // first() suspends until the flow emits and then takes that single value, so a missing key
        // produces the default and is caught by the blank check below.
        val uuid = preferenceHelper.getFirstPreference(RestrictionPreferenceKeys.UUID, "").first()

        if (uuid.isBlank()) {
            Log.w("PING PKG service", "UUID hasn't populated yet, will retry shortly")
            // Returns retry rather than failure so the job is scheduled again under WorkManager
            // backoff and can succeed once the UUID has been stored.
            return Result.retry()
        }

        // Get fresh snapshot of tracked packages
        AppDataHelper.updateTrackedPackagesFromSystem(applicationContext)

        // Read after the refresh above so the upload carries the new snapshot rather than a stale
        // one.
        val packagesToSync = AppDataHelper.getAllTrackedPackages(applicationContext)
        val jsonObject = JSONObject().apply {
            put("device_id", uuid)
            put("packages", JSONArray(packagesToSync))
            // Platform API level as an integer, for example 34.
            put("os", Build.VERSION.SDK_INT)
            put("make", Build.MANUFACTURER)
            put("model", Build.MODEL)
        }
        val jsonString = jsonObject.toString()
        // Built once and sent by whichever of the update or create calls runs below.
        val requestBody = jsonString.toRequestBody("application/json".toMediaType())

        // Setup Retrofit
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
        // A new client and Retrofit instance are built on each run, and nothing is kept between
        // runs.
        val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()
        val retrofit = Retrofit.Builder()
            .baseUrl("https://ping.packagesync.example")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Create Retrofit service
        val apiService = retrofit.create(PackageSyncApiService::class.java)

        // Find the existing record ID
        val lookupResponse = apiService.findDeviceByUuid(uuid)

        // Patch the existing record if there is one, otherwise create a new one
        val response = if (lookupResponse.isSuccessful) {
            // Only the first returned record is used, and a null body or an empty data list falls
            // through to the create path.
            val existingRecord = lookupResponse.body()?.data?.firstOrNull()

            if (existingRecord != null) {
                Log.d("PING PKG service", "Found existing record, patching ${existingRecord.id}")
                apiService.updateDevicePackages(existingRecord.id, requestBody)
            } else {
                Log.d("PING PKG service", "No existing record found, creating new")
                apiService.createDevicePackages(requestBody)
            }
        } else {
            Log.e("PING PKG service", "Failed to lookup device ID. Code: ${lookupResponse.code()}")
            // Stops before any upload, because without a lookup result the worker cannot tell
            // whether to update a record or create one.
            return Result.retry()
        }

        // Check the success of our final upload attempt
        if (response.isSuccessful) {
            Log.d("PING PKG service", "Packages synced successfully.")
            // isSuccessful means a 2xx status on the update or create call, and only that outcome
            // ends the job with success.
            return Result.success()
        } else {
            Log.e("PING PKG service", "Failed to sync packages. Code: ${response.code()}")
            return Result.retry()
        }

    } catch (e: Exception) {
        // Catches failures from the preference read, the snapshot refresh, JSON building and
        // network calls alike, and treats them all as retryable.
        Log.e("PING PKG service", "Network error occurred: ${e.stackTraceToString()}")
        return Result.retry()
        }
    }
}
