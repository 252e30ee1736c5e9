/*
 * Uploads the device's system package list to the same remote service as a WorkManager job,
 * following the same path as the tracked-package worker. doWork reads the stored UUID, refreshes
 * the system package snapshot, and sends the list under "system_packages" together with the API
 * level, manufacturer and model. The lookup picks the record for this UUID that matches the
 * current API level, manufacturer and model, and the worker updates that record or creates a new
 * one. Every failure, including thrown exceptions, returns Result.retry, so only a successful
 * upload ends the job.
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

class SystemAppSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Singleton preference store, read here only for the device UUID.
     */
    private val preferenceHelper = PreferenceDataStoreHelper.getInstance(context)

    override suspend fun doWork(): Result {
        Log.d("PING PKG service", "System app sync worker started")

    try {
        // first() takes the flow's current value, so a missing key produces the default and goes
        // to the blank check.
        val uuid = preferenceHelper.getFirstPreference(RestrictionPreferenceKeys.UUID, "").first()

        if (uuid.isBlank()) {
            Log.w("PING PKG service", "UUID hasn't populated yet, will retry shortly")
            // Retry lets WorkManager run the job again after backoff once the UUID exists.
            return Result.retry()
        }

        // Get fresh snapshot of system packages
        AppDataHelper.updateSystemPackagesFromSystem(applicationContext)

        // Read after the refresh so the body reflects the current system package list.
        val packagesToSync = AppDataHelper.getAllSystemPackages(applicationContext)
        val jsonObject = JSONObject().apply {
            put("device_id", uuid)
            // The list goes under "system_packages", not "packages", so this worker and the
            // tracked-package worker send different fields to the same update and create calls.
            put("system_packages", JSONArray(packagesToSync))
            put("os", Build.VERSION.SDK_INT)
            put("make", Build.MANUFACTURER)
            put("model", Build.MODEL)
        }
        val jsonString = jsonObject.toString()
        // Reused unchanged by either the update or the create call below.
        val requestBody = jsonString.toRequestBody("application/json".toMediaType())

        // Setup Retrofit
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()
        // Built again on every run, and no client is shared between runs or with the other worker.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://ping.packagesync.example")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Create Retrofit service
        val apiService = retrofit.create(PackageSyncApiService::class.java)

        // Find the existing record ID
        val lookupResponse = apiService.findDeviceByUuid(uuid)

        // Patch the record matching this OS version, make and model, otherwise create a new one
        val response = if (lookupResponse.isSuccessful) {
            // Unlike the tracked-package worker, this worker picks the first record whose fields
            // match this device and does not simply take the first record. For example, on API 34
            // with manufacturer "Maker", a record with os 34 and make "MAKER" matches, but one
            // with os 33 does not, so after an OS upgrade a new record is created.
            val existingRecord = lookupResponse.body()?.data?.firstOrNull {
                // API level must match exactly, while make and model are compared without regard
                // to case.
                it.os == Build.VERSION.SDK_INT &&
                it.make.equals(Build.MANUFACTURER, ignoreCase = true) &&
                it.model.equals(Build.MODEL, ignoreCase = true)
            }

            if (existingRecord != null) {
                Log.d("PING PKG service", "Found existing record, patching ${existingRecord.id}")
                apiService.updateDevicePackages(existingRecord.id, requestBody)
            } else {
                Log.d("PING PKG service", "No existing record found, creating new")
                apiService.createDevicePackages(requestBody)
            }
        } else {
            Log.e("PING PKG service", "Failed to lookup device ID. Code: ${lookupResponse.code()}")
            // Stops before uploading, because an update or create cannot be chosen without a
            // lookup result.
            return Result.retry()
        }

        // Check the success of our final upload attempt
        if (response.isSuccessful) {
            Log.d("PING PKG service", "System apps synced successfully.")
            // Success requires a 2xx status on the final update or create call.
            return Result.success()
        } else {
            Log.e("PING PKG service", "Failed to sync system apps. Code: ${response.code()}")
            return Result.retry()
        }

    } catch (e: Exception) {
        // Any exception thrown in the body ends here and is reported as retryable, in the same way
        // as HTTP failures.
        Log.e("PING PKG service", "Network error occurred: ${e.stackTraceToString()}")
        return Result.retry()
        }
    }
}
