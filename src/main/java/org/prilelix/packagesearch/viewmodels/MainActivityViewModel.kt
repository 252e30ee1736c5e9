/*
 * Copies device-management restrictions into stored preference flags and schedules background sync
 * work from those flags. On creation it starts two independent coroutines: one refreshes the
 * Android version catalog, and one makes sure a UUID exists, where a failure is only logged.
 * fetchAndApplyManagedConfig reads the restrictions bundle and compares its admin flags with the
 * stored ones. It writes the new values, enqueues one-time syncs for flags that just turned on,
 * and stores a JSON copy of the bundle built by bundleToJson. schedulePeriodicWork reads the same
 * stored flags, so it sees admin changes only after those writes finish; each public method
 * launches its own coroutine, so back-to-back calls are not ordered.
 */
package org.prilelix.packagesearch.viewmodels

import android.app.Application
import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.prilelix.packagesearch.WorkManagerUtils
import org.prilelix.packagesearch.data.local.AndroidVersionCatalog
import org.prilelix.packagesearch.data.local.PreferenceDataStoreHelper
import org.prilelix.packagesearch.data.local.RestrictionPreferenceKeys
import org.prilelix.packagesearch.data.local.UuidUtils
import org.prilelix.packagesearch.data.remote.RemoteApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Central ViewModel for system prefs, managed-config, and workers.
 */
class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context is kept rather than an Activity's, so this longer-lived ViewModel
     * does not hold on to an Activity.
     */
    private val context: Context = application.applicationContext
    /**
     * Every flag read and write in this class goes through this one helper instance.
     */
    private val prefHelper = PreferenceDataStoreHelper.getInstance(context)

    private val service: String = "package-search"

    // Retrofit service for sync
    private val remoteApi: RemoteApiService by lazy {
        Retrofit.Builder()
            .baseUrl("https://sync.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RemoteApiService::class.java)
    }

    /**
     * The two tasks run in separate coroutines, so the UUID step does not wait for the catalog
     * refresh.
     */
    init {
        // Populate local Android version cache
        viewModelScope.launch {
            AndroidVersionCatalog.refresh(context)
        }
        // Ensure a UUID exists, logging any failure
        viewModelScope.launch {
            // A thrown error only produces a warning, so the ViewModel still starts when no UUID
            // can be made.
            runCatching { UuidUtils.resolveOrCreateUuid(context) }
                .onFailure { t -> Log.w("MAVM", "UUID init failed: ${t.message}") }
        }
    }

    /**
     * Reads current admin preferences and user configs and schedules/cancels workers accordingly.
     */
    fun schedulePeriodicWork() {
        viewModelScope.launch {
            // Flags are stored as strings, and toBoolean gives true only for "true" in any case. A
            // missing key (default "false") or any other text therefore counts as off. first()
            // takes the current value and stops collecting.
            val versionTracking = prefHelper.getFirstPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED, "false").first().toBoolean()
            val versionTrackingAdmin = prefHelper.getFirstPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED_ADMIN, "false").first().toBoolean()
            val systemSync = prefHelper.getFirstPreference(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED, "false").first().toBoolean()
            val systemSyncAdmin = prefHelper.getFirstPreference(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN, "false").first().toBoolean()

            // Either source turns a sync on. For example, user off with admin on gives true, and
            // an admin off does not override a user on.
            val systemSyncEnabled = systemSync || systemSyncAdmin
            val packageSyncEnabled = versionTracking || versionTrackingAdmin

            // The activation worker is scheduled on every call, whatever the flags say.
            WorkManagerUtils.scheduleActivationWorker(context)
            WorkManagerUtils.scheduleOrCancelPackageSync(context, packageSyncEnabled)
            WorkManagerUtils.scheduleOrCancelSystemSync(context, systemSyncEnabled)
            // Bloatware sync has no flag of its own and follows the system sync setting.
            WorkManagerUtils.scheduleOrCancelBloatwareSync(context, systemSyncEnabled)
        }
    }

    /**
     * Reads managed configuration flags and updates local prefs. Enqueues one-time syncs if needed.
     */
    fun fetchAndApplyManagedConfig() {
        viewModelScope.launch {
            val restrictionsManager = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
            val appRestrictions: Bundle = restrictionsManager.applicationRestrictions
            // Keys absent from the bundle read as false, so an unmanaged device ends up with every
            // admin flag off.
            val systemSyncManaged = appRestrictions.getBoolean("enable_system_apps_database_sync", false)
            val versionSyncManaged = appRestrictions.getBoolean("enable_package_version_sync", false)
            val allowEnableUnavailable = appRestrictions.getBoolean("allow_enable_unavailable_apps", false)
            // Any key at all counts as managed, even one this code does not read or one whose
            // value is false.
            val isManagedConfigOn = appRestrictions.keySet().isNotEmpty()
            Log.d("MAVM", "Managed Config detected: $isManagedConfigOn. Keys: ${appRestrictions.keySet().joinToString()}")

            // Previous admin values, used to detect a newly enabled sync
            val currSystemSyncEnabledAdmin = prefHelper.getFirstPreference(RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN, "false").first().toBoolean()
            val currVersionSyncEnabledAdmin = prefHelper.getFirstPreference(RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED_ADMIN, "false").first().toBoolean()
            val currAllowUnavailable = prefHelper.getFirstPreference(RestrictionPreferenceKeys.UNAVAILABLE_PACKAGES_ENABLE, "false").first().toBoolean()

            // These writes must come after the reads above. If the reads came later, they would
            // always equal the new values and the one-time syncs below would never be enqueued.
            prefHelper.putPreference(
                RestrictionPreferenceKeys.SYSTEM_SYNC_ENABLED_ADMIN,
                systemSyncManaged.toString(),
            )
            prefHelper.putPreference(
                RestrictionPreferenceKeys.VERSION_TRACKING_ENABLED_ADMIN,
                versionSyncManaged.toString(),
            )
            prefHelper.putPreference(
                RestrictionPreferenceKeys.UNAVAILABLE_PACKAGES_ENABLE,
                allowEnableUnavailable.toString(),
            )
            prefHelper.putPreference(RestrictionPreferenceKeys.MANAGED_CONFIG_ENABLED, isManagedConfigOn.toString(),)

            // Only a change from off to on triggers a sync. Stored "false" with a bundle value of
            // true enqueues one; stored "true" with true enqueues nothing. Turning a flag off
            // enqueues nothing here.
            if (systemSyncManaged && !currSystemSyncEnabledAdmin) {
                Log.d("PING PKG service" , "System sync enabled by admin. Running one-time sync, and initiating schedule.")
                WorkManagerUtils.enqueueOneTimeSystemSyncUnique(context)
            }
            if (versionSyncManaged && !currVersionSyncEnabledAdmin) {
                Log.d("PING PKG service" ,"Package version tracking enabled by admin. Running one-time sync, and initiating schedule.")
                WorkManagerUtils.enqueueOneTimePackageSyncUnique(context)
            }

            // Build a JSON summary of the managed configuration and persist it via PreferenceDataStoreHelper.
            val gson = Gson()
            // If serialisation throws, "{}" is stored instead, so the saved value is always a JSON
            // object string.
            val managedConfigJson: String = try {
                val obj = bundleToJson(appRestrictions)
                gson.toJson(obj)
            } catch (e: Exception) {
                Log.e("Managed configuration service", "Failed to serialise managed config to JSON", e)
                "{}"
            }

            // A failed write is logged and not rethrown, so the coroutine ends normally.
            try {
                prefHelper.putPreference(RestrictionPreferenceKeys.LATEST_MANAGED_CONFIG_JSON, managedConfigJson)
                Log.d("Managed configuration service", "Saved managed configuration JSON to DataStore.")
            } catch (e: Exception) {
                Log.e("Managed configuration service", "Failed to save managed config JSON to DataStore", e)
            }
        }
    }

    /**
     * Convert a RESTRICTIONS_SERVICE Bundle into a JsonObject using Gson.
     * Strings, numbers and booleans become primitives; nested Bundles become objects; arrays and iterables
     * become arrays whose non-primitive, non-Bundle items are stored as strings; anything else becomes a string.
     */
    private fun bundleToJson(bundle: Bundle?): JsonObject {
        val obj = JsonObject()
        // A null bundle yields an empty object rather than an error.
        if (bundle == null) return obj
        val gson = Gson()
        for (key in bundle.keySet()) {
            val value = bundle.get(key)
            when (value) {
                // Gson's JsonObject stores a null value as JSON null, so the key is kept.
                null -> obj.add(key, null)
                is Bundle -> obj.add(key, bundleToJson(value))
                is Boolean, is Int, is Long, is Double, is Float, is String -> obj.add(key, gson.toJsonTree(value))
                is Array<*> -> {
                    // Items are mapped to plain values or JsonObjects first. Gson then turns the
                    // list into a JSON array, writing JsonObject items as nested objects and nulls
                    // as JSON null.
                    val list = value.map { item ->
                        when (item) {
                            null -> null
                            is Bundle -> bundleToJson(item)
                            is Boolean, is Int, is Long, is Double, is Float, is String -> item
                            else -> item.toString()
                        }
                    }
                    obj.add(key, gson.toJsonTree(list))
                }
                is Iterable<*> -> {
                    // Same item mapping as arrays, for list values such as ArrayList.
                    val list = value.map { item ->
                        when (item) {
                            null -> null
                            is Bundle -> bundleToJson(item)
                            is Boolean, is Int, is Long, is Double, is Float, is String -> item
                            else -> item.toString()
                        }
                    }
                    obj.add(key, gson.toJsonTree(list))
                }
                else -> obj.add(key, gson.toJsonTree(value.toString()))
            }
        }
        return obj
    }
}
