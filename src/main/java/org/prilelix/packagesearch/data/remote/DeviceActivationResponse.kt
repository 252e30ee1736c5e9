/*
 * Wraps a list of DeviceActivationRecord values under a single data field.
 */
package org.prilelix.packagesearch.data.remote

data class DeviceActivationResponse(
    val data: List<DeviceActivationRecord>,
)
