/*
 * Runs a background WorkManager job that reports this device's details to a remote service and
 * then acts on a command the service returns. doWork makes sure a device UUID exists, then sends
 * the activation record. The record gathers build info, the app version, stored preferences and a
 * country code. The country code is resolved from a cache, the network operator, a GeoIP lookup or
 * the locale, in that order. The record is patched if the server already has one for this UUID and
 * service, and created if not. Only after a successful send does the worker fetch a pending
 * command, enqueue the matching sync work and mark the command handled on the server. The worker
 * and its helpers share the preference store.
 */
package org.prilelix.packagesearch.data.worker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import org.prilelix.packagesearch.WorkManagerUtils
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.data.local.UuidUtils
import org.prilelix.packagesearch.data.remote.CommandPatch
import org.prilelix.packagesearch.data.remote.PingActivationRecord
import org.prilelix.packagesearch.data.remote.RemoteApiService
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * Log tags. The ping, the command fetch and the command clearing each log under their own tag.
 */
private const val TAG = "PING service"
private const val PING_CMD_TAG = "PING CMD service"
private const val COMMAND_TAG = "Command"

class PeriodicActivationRecordWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * Singleton preference store, read for the UUID, organization ID, cached country and managed
     * config, and written by the GeoIP lookup.
     */
    private val preferenceDataStoreHelper = PreferenceDataStoreHelper.getInstance(appContext)

    /**
     * The result follows only the activation send. A failed send returns retry, so WorkManager
     * reschedules this run. The command check runs only after a successful send, so a device the
     * server does not yet know about is never asked for commands.
     */
    override suspend fun doWork(): Result {
        Log.d(TAG, "Activation worker started")

        // Ensure we have a UUID for the device
        UuidUtils.resolveOrCreateUuid(applicationContext)
        // The UUID must be created before the send, because sendPingDirActivationRecord reads it
        // from preferences and uses it both for the lookup and as the deviceId.
        if (sendPingDirActivationRecord()) {
            // Exceptions are caught only around the clear call, so an exception thrown while
            // fetching the command propagates out of doWork.
            checkAndExecuteServerCommand(applicationContext, preferenceDataStoreHelper, "package-search")
            return Result.success()
        } else {
            return Result.retry()
        }
    }

    /**
     * Returns an upper-case country code. A cached GeoIP result less than thirty days old comes
     * first, then the network operator's ISO code, then a fresh GeoIP lookup, then the first
     * configured locale. The locale step can return an empty string, so the result is never null
     * in practice despite the nullable type.
     */
    private suspend fun getCurrentCountry(context: Context): String? {

        // Check if cached value is still valid (30 days)
        val lastChecked = preferenceDataStoreHelper.getFirstPreference(RestrictionPreferenceKeys.GEO_IP_LAST_CHECKED, "0").first().toLong()
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms. With the default "0" the elapsed time is
        // the whole epoch time, so the cache is skipped until a GeoIP result has been saved.
        val thirtyDaysInMs = 30L * 24 * 60 * 60 * 1000

        // Only a GeoIP result writes COUNTRY_CODE and its timestamp. A code taken from telephony
        // or the locale is never cached, so those paths are re-evaluated on every run.
        if (System.currentTimeMillis() - lastChecked < thirtyDaysInMs) {
            // A blank saved code falls through to the live sources even when the timestamp is
            // fresh.
            val savedCountry = preferenceDataStoreHelper.getFirstPreference(RestrictionPreferenceKeys.COUNTRY_CODE, "").first()
            if (savedCountry.isNotBlank()) {
                Log.d(TAG, "Reusing saved CC")
                return savedCountry.uppercase()
            }
        }

        // Try Telephony service first
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // networkCountryIso reflects the registered network. It can be empty with no SIM or
        // signal, which is why the GeoIP lookup follows.
        val telephonyCountry = telephonyManager.networkCountryIso
        if (!telephonyCountry.isNullOrBlank()) {
            Log.d(TAG, "CC:T")
            return telephonyCountry.uppercase()
        }

        // Fall back to GeoIP lookup
        val geoIpCountry = fetchCountryFromGeoIp(context)

        if (!geoIpCountry.isNullOrBlank()) {
            Log.d(TAG, "CC:N")
            return geoIpCountry.uppercase()
        }

        // Fall back to locale
        val localeCountry = context.resources.configuration.locales[0].country
        Log.d(TAG, "CC:L")
        return localeCountry.uppercase()
    }

    /**
     * Performs a blocking HTTP GET. It is called from inside the IO context of
     * sendPingDirActivationRecord. Any failure returns null: a non-200 code, a blank body, a
     * missing country_code2 field (getString throws) or a network exception.
     */
    private suspend fun fetchCountryFromGeoIp(context: Context): String? {
        return try {

            val client = OkHttpClient()
            val request = Request.Builder()
                .url("https://api.ipgeolocation.io/ipgeo?apiKey=YOUR_API_KEY&fields=country_code2")
                .get()
                .build()

            // execute() is synchronous, so this thread blocks until the response arrives.
            val geoIpResponse = client.newCall(request).execute()

            if (geoIpResponse.code == 200) {
                val jsonData = geoIpResponse.body?.string()

                if (!jsonData.isNullOrBlank()) {
                    val jsonObject = JSONObject(jsonData)
                    // A successful parse saves both the code and the current time, which restarts
                    // the thirty-day window checked in getCurrentCountry.
                    val country = jsonObject.getString("country_code2")

                    // Save to preferences
                    preferenceDataStoreHelper.putPreference(
                        RestrictionPreferenceKeys.COUNTRY_CODE,
                        country
                    )
                    preferenceDataStoreHelper.putPreference(
                        RestrictionPreferenceKeys.GEO_IP_LAST_CHECKED,
                        System.currentTimeMillis().toString()
                    )
                    Log.d(TAG, "CC fetched and saved")
                    country
                } else {
                    null
                }
            } else {
                Log.e(TAG, "CC error: ${geoIpResponse.code}")
                geoIpResponse.close()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "CC error: ${e.message}")
            null
        }
    }

    /**
     * Returns true only when the lookup and the following update or create call both return a 2xx
     * status. Any exception, including a failed package lookup or preference read, is logged and
     * turned into false, so doWork retries.
     */
    private suspend fun sendPingDirActivationRecord(): Boolean {
        // Configure logging interceptor for OkHttp
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .build()

        // Initialize Retrofit
        val retrofit = Retrofit.Builder()
            .baseUrl("https://ping.service.example")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val apiService = retrofit.create(RemoteApiService::class.java)

        // Run the network calls on the IO dispatcher
        return withContext(Dispatchers.IO) {
            try {
                // An empty default UUID is still sent as-is. The server lookup then runs with a
                // blank UUID.
                val uuid = preferenceDataStoreHelper.getFirstPreference(RestrictionPreferenceKeys.UUID, "").first()
                // Devices with no stored organization get the literal "UNLICENSED".
                val organizationId = preferenceDataStoreHelper.getFirstPreference(RestrictionPreferenceKeys.ORGANIZATION_ID, "UNLICENSED").first()
                val countryCode = getCurrentCountry(applicationContext)
                val packageManager = applicationContext.packageManager
                // API 33 and later use the PackageInfoFlags overload. Older releases use the
                // int-flags overload, which is deprecated there.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(applicationContext.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(applicationContext.packageName, 0)
                }

                // longVersionCode exists from API 28 and also carries the major-version bits.
                // Earlier releases only have the int versionCode.
                val versionCode: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                }
                // The latest managed configuration JSON is sent verbatim in freeText03, defaulting
                // to an empty object.
                val profileJson = preferenceDataStoreHelper.getFirstPreference(RestrictionPreferenceKeys.LATEST_MANAGED_CONFIG_JSON, "{}").first()

                val securityPatch: String = Build.VERSION.SECURITY_PATCH ?: ""
                val buildIdName: String = Build.ID ?: ""

                // The two clocks differ: uptimeMillis stops during deep sleep, while
                // elapsedRealtimeNanos includes it. This lets the server see both.
                val activationRecord = PingActivationRecord(
                    sdkVersion = Build.VERSION.SDK_INT.toString(),
                    manufacturer = Build.MANUFACTURER,
                    model = Build.MODEL,
                    deviceId = uuid,
                    organizationId = organizationId,
                    service = "package-search",
                    packageName = applicationContext.packageName,
                    packageVersion = versionCode,
                    countryCode = countryCode,
                    freeText03 = profileJson,
                    securityPatch = securityPatch,
                    buildIdName = buildIdName,
                    timeSinceBootMs = SystemClock.uptimeMillis(),
                    timeSinceBootSleepIncludedNs = SystemClock.elapsedRealtimeNanos()
                )

                // Look up an existing record for this device and service, then update or create it

                val lookupResponse = apiService.findDeviceByUuidAndService(uuid, activationRecord.service)
                // A failed lookup aborts without trying to create, which avoids adding a second
                // record for a device whose existing one could not be checked.
                if (lookupResponse.isSuccessful) {
                    // Only the first returned record is considered. An empty or missing data list
                    // is treated as no record, so a new one is created.
                    val existingRecordId = lookupResponse.body()?.data?.firstOrNull()?.id
                    val response = if (existingRecordId != null) {
                        Log.d(TAG, "Found existing record, patching $existingRecordId")
                        apiService.pingDirUpdateDevice(existingRecordId, activationRecord)
                    } else {
                        Log.d(TAG, "No existing record found, creating new")
                        apiService.pingDirSendActivationRecord(activationRecord)
                    }
                    // return@withContext leaves only the lambda and hands the Boolean back as the
                    // withContext result.
                    return@withContext if (response.isSuccessful) {
                        Log.d(TAG, "Activation record sent successfully.")
                        true
                    } else {
                        Log.e(TAG, "Failed to send activation record. Code: ${response.code()}")
                        false
                    }
                } else {
                    Log.e(TAG, "Failed to lookup device UUID. Code: ${lookupResponse.code()}")
                    return@withContext false
                }
            } catch (e: Exception) {
                Log.e(TAG, "Network error occurred: ${e.stackTraceToString()}")
                return@withContext false
            }
        }
    }

    /**
     * Fetches the server record for this UUID and service and maps its command to unique one-time
     * sync work. It then patches the record to clear the command. A missing UUID, an HTTP error,
     * no record or a null command all end the call quietly without clearing anything.
     */
    suspend fun checkAndExecuteServerCommand(
        context: Context,
        prefHelper: PreferenceDataStoreHelper,
        service: String = "package-search"
    ) {
        // Built on each call without the logging client used for the ping, and against the same
        // host.
        val api = Retrofit.Builder()
            .baseUrl("https://ping.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RemoteApiService::class.java)

        val uuid = prefHelper.getFirstPreference(RestrictionPreferenceKeys.UUID, "").first()
        if (uuid.isBlank()) {
            Log.d(PING_CMD_TAG, "No UUID yet — skipping")
            return
        }

        val response =
            api.pingFetchCommand(uuid, service)

        if (!response.isSuccessful) {
            Log.d(PING_CMD_TAG, "Command failed: HTTP ${response.code()}")
            return
        }

        val record = response.body()?.data?.firstOrNull()
        if (record == null) {
            Log.d(PING_CMD_TAG, "Command failed: no device record")
            return
        }

        // Normalizes the command before matching. For example " SYNC_ALL " becomes "sync_all".
        val command = record.command?.lowercase()?.trim()
        if (command == null) {
            Log.d(PING_CMD_TAG, "No pending commands")
            return
        }
        // Each branch enqueues unique work through WorkManagerUtils. A repeated command while a
        // sync is already queued is left to that helper's uniqueness policy.
        when (command) {
            "sync_all" -> {
                WorkManagerUtils.enqueueOneTimeSystemSyncUnique(context)
                WorkManagerUtils.enqueueOneTimePackageSyncUnique(context)
                Log.d(PING_CMD_TAG, "Command initiated sync_all")
            }

            "sync_packages" -> {
                WorkManagerUtils.enqueueOneTimePackageSyncUnique(context)
                Log.d(PING_CMD_TAG, "Command initiated package sync")
            }

            "sync_system" -> {
                WorkManagerUtils.enqueueOneTimeSystemSyncUnique(context)
                Log.d(PING_CMD_TAG, "Command initiated system sync")
            }

            else -> {
                // Unrecognized commands return before the clearing step, so they stay on the
                // server and are fetched again on the next run.
                Log.d(PING_CMD_TAG, "No pending commands")
                return
            }
        }

        // Clear the handled command on the server
        val recordId = record.id
        // Without a record ID the sync has still been enqueued, but the command is not cleared and
        // will run again next time.
        if (recordId.isNullOrBlank()) return
        try {
            // The command is marked with status "success" as soon as the work is enqueued, not
            // when the sync finishes. A failure here is only logged, so the command may be
            // received again.
            val clear = api.clearDeviceCommand(recordId, CommandPatch("success"))
            if (clear.isSuccessful) {
                Log.d(COMMAND_TAG, "Cleared server command")
            } else {
                Log.e(
                    COMMAND_TAG, "Clear failed: HTTP ${clear.code()}"
                )
            }
        } catch (e: Exception) {
            Log.e(COMMAND_TAG, "Exception clearing server command", e)
        }
    }
}
