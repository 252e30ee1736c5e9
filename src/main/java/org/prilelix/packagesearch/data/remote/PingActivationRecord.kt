package org.prilelix.packagesearch.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The activation record the ping worker sends; the device id goes out as uuid, the field the
 * server looks devices up by.
 */
data class PingActivationRecord(
    val sdkVersion: String,
    val manufacturer: String,
    val model: String,
    @SerializedName("uuid") val deviceId: String,
    val organizationId: String,
    val service: String,
    val packageName: String,
    val packageVersion: String,
    val countryCode: String?,
    val freeText03: String,
    val securityPatch: String,
    val buildIdName: String,
    val timeSinceBootMs: Long,
    val timeSinceBootSleepIncludedNs: Long,
)
