/*
 * Gathers what is shown about one installed app: identity, icon, dates, SDK levels, install
 * source, permissions and signing data in several forms.
 */
package org.prilelix.packagesearch

import android.graphics.drawable.Drawable

/**
 * Only appInfo through minSdkVersion and installSourceAppName must be passed; the other fields
 * default to false, null or empty.
 */
data class AppDetails(
    val appInfo: AppInfo,
    val appIcon: Drawable,
    val appName: String,
    val installDate: String,
    val lastUpdatedDate: String,
    val targetSdkVersion: Int,
    val minSdkVersion: Int,
    val isUnavailable: Boolean = false,
    val isAppInOtherProfileEnabled: Boolean = false,
    val installSource: String? = null,
    val installSourceAppName: String?,
    val permissions: List<PermissionDetail> = emptyList(),
    val appCategory: String? = null,
    val rawSignatures: List<String> = emptyList(),
    val base64Signatures: List<String> = emptyList(),
    val deviceAdminReceivers: List<String> = emptyList(),
    val remoteVersionInfo: VersionData? = null,
    val signatureHashes: List<Map<String, String>> = emptyList(),
    val signingCertificates: List<SigningCertificate> = emptyList()
)
