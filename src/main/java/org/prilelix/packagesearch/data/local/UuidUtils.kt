/*
 * Returns one identifier string for the app, looked up in order from the DataStore, a private
 * SharedPreferences file, then content providers of the listed packages, and generated with
 * UUID.randomUUID only when all three yield nothing. A value found in SharedPreferences is copied
 * into the DataStore, while a provider value or a new one is written to both local stores, so
 * later calls find it in the DataStore. The DataStore read and the save helpers suspend, so
 * resolveOrCreateUuid must run in a coroutine.
 */
package org.prilelix.packagesearch.data.local

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.flow.first
import java.util.UUID

object UuidUtils {

    private const val UUID_KEY = "uuid"
    private const val SHARED_UUID_PREF_NAME = "shared_uuid"

    // Known partner apps
    private val KNOWN_PACKAGES = listOf(
        "org.prilelix.managedinfo",
        "org.prilelix.managedsettings",
        "org.prilelix.managedarchiver",
        "org.prilelix.managedinfo.dev",
        "org.prilelix.managedsettings.dev",
        "org.prilelix.managedarchiver.dev"
    )

    suspend fun resolveOrCreateUuid(context: Context): String {
        // 1. Check local DataStore
        val localUuid = getUuidFromLocalPreferences(context)
        // A blank value counts as absent, so the empty default from getFirstPreference falls
        // through to the next source.
        if (localUuid.isNotBlank()) return localUuid

        // 2. Check local SharedPreferences (shared storage)
        val sharedPrefUuid = getUuidFromSharedProviderStorage(context)
        if (sharedPrefUuid.isNotBlank()) {
            saveUuidToLocalPreferences(context, sharedPrefUuid) // Sync to dataStore
            return sharedPrefUuid
        }

        // 3. Try remote providers
        val remoteUuid = getUuidFromRemoteProviders(context)
        if (remoteUuid != null) {
            saveUuidToAllStorages(context, remoteUuid)
            return remoteUuid
        }

        // 4. Create new UUID
        val newUuid = UUID.randomUUID().toString()
        saveUuidToAllStorages(context, newUuid)
        return newUuid
    }

    private suspend fun getUuidFromLocalPreferences(context: Context): String {
        return PreferenceDataStoreHelper.getInstance(context)
            .getFirstPreference(RestrictionPreferenceKeys.UUID, "")
            .first()
    }

    private fun getUuidFromSharedProviderStorage(context: Context): String {
        val prefs = context.getSharedPreferences(SHARED_UUID_PREF_NAME, Context.MODE_PRIVATE)
        // The nullable result of getString is folded into the same empty string that means absent.
        return prefs.getString(UUID_KEY, "") ?: ""
    }

    private fun getUuidFromRemoteProviders(context: Context): String? {
        for (pkg in KNOWN_PACKAGES) {
            val uri = Uri.parse("content://$pkg.uuid")
            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // Only the first row is read, and a missing column makes
                        // getColumnIndexOrThrow throw, which the generic catch logs before the
                        // next package is tried.
                        val uuid = cursor.getString(cursor.getColumnIndexOrThrow("shared_uuid"))
                        if (!uuid.isNullOrBlank()) {
                            Log.d("PING UUID", "Retrieved UUID $uuid from $uri")
                            return uuid
                        } else {
                            Log.w("PING UUID", "Provider $pkg returned blank UUID")
                        }
                    } else {
                        Log.w("PING UUID", "Provider $pkg returned no data")
                    }
                }
            } catch (e: SecurityException) {
                // A provider that refuses access is skipped in the same way as one that fails.
                Log.w("PING UUID", "Permission denied accessing $uri")
            } catch (e: Exception) {
                Log.w("PING UUID", "Failed to retrieve UUID from $uri: ${e.message}")
            }
        }
        // Null, not an empty string, tells the caller that no package supplied a value.
        return null
    }

    private suspend fun saveUuidToLocalPreferences(context: Context, uuid: String) {
        PreferenceDataStoreHelper.getInstance(context)
            .putPreference(RestrictionPreferenceKeys.UUID, uuid)
    }

    private fun saveUuidToSharedProviderStorage(context: Context, uuid: String) {
        val prefs = context.getSharedPreferences(SHARED_UUID_PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(UUID_KEY, uuid) }
    }

    private suspend fun saveUuidToAllStorages(context: Context, uuid: String) {
        saveUuidToLocalPreferences(context, uuid)
        saveUuidToSharedProviderStorage(context, uuid)
        Log.d("PING UUID", "Saved new UUID $uuid to all storages")
    }
}
