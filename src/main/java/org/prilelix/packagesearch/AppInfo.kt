/*
 * Holds one package's version, install times and status flags as an immutable value.
 */
package org.prilelix.packagesearch

/**
 * Generated equality compares all ten fields; only appCategory may be null.
 */
data class AppInfo(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val isSystemApp: Boolean,
    val isEnabled: Boolean,
    val firstInstallTime: Long,
    val lastUpdateTime: Long,
    val isDebuggable: Boolean,
    val isUpdatedSystemApp: Boolean,
    val appCategory: String?
)
