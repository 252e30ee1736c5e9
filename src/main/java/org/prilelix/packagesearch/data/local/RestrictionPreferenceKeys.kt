package org.prilelix.packagesearch.data.local

import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Keys of the app's DataStore; every value is stored as a string, flags as "true" or "false".
 */
object RestrictionPreferenceKeys {
    /**
     * These strings are the names on disk. Renaming one leaves the value already stored under the
     * old name unreachable.
     */
    val UUID = stringPreferencesKey("uuid")
    val ORGANIZATION_ID = stringPreferencesKey("organization_id")
    val COUNTRY_CODE = stringPreferencesKey("country_code")
    /**
     * Kept as a string like every other key, so the reader has to parse the time back itself.
     */
    val GEO_IP_LAST_CHECKED = stringPreferencesKey("geo_ip_last_checked")

    // The user's own choices (settings screen) and the administrator's (managed configuration)
    val VERSION_TRACKING_ENABLED = stringPreferencesKey("version_tracking_enabled")
    val VERSION_TRACKING_ENABLED_ADMIN = stringPreferencesKey("version_tracking_enabled_admin")
    val SYSTEM_SYNC_ENABLED = stringPreferencesKey("system_sync_enabled")
    val SYSTEM_SYNC_ENABLED_ADMIN = stringPreferencesKey("system_sync_enabled_admin")
    val UNAVAILABLE_PACKAGES_ENABLE = stringPreferencesKey("unavailable_packages_enable")
    val MANAGED_CONFIG_ENABLED = stringPreferencesKey("managed_config_enabled")
    /**
     * JSON held as plain text. Readers parse it and must cope with it being absent.
     */
    val LATEST_MANAGED_CONFIG_JSON = stringPreferencesKey("latest_managed_config_json")

    // Snapshots uploaded by the sync workers, and the cached Android version catalog
    val TRACKED_PACKAGES = stringPreferencesKey("tracked_packages")
    val SYSTEM_PACKAGES = stringPreferencesKey("system_packages")
    val ANDROID_VERSIONS_JSON = stringPreferencesKey("android_versions_json")
}
