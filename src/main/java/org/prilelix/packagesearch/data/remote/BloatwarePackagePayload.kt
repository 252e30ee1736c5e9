/*
 * Groups one package's details with device fields such as make, model and locale into a single
 * immutable value.
 */
package org.prilelix.packagesearch.data.remote

/**
 * Labels, SDK levels, signing and version fields are nullable and may be absent; all other fields
 * are required.
 */
data class BloatwarePackagePayload(
    val appName: String,
    val appLabels: Map<String, String>?,
    val packageName: String,
    val make: String,
    val model: String,
    val os: Int,
    val osBuild: String,
    val spl: String,
    val locale: String,
    val userFacing: Boolean,
    val apkSizeBytes: Long,
    val minSdk: Int?,
    val targetSdk: Int?,
    val updatedSystemApp: Boolean,
    val declaredPermissions: List<String>,
    val sourceDir: String,
    val originalSourceDir: String,
    val signingSha256: String?,
    val signingSubject: String?,
    val versionName: String?,
    val versionCode: Long?,
)
