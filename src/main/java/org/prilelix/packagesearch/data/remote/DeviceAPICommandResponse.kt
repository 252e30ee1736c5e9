/*
 * Wraps a list of DeviceAPICommandItem values under a single data field.
 */
package org.prilelix.packagesearch.data.remote

data class DeviceAPICommandResponse(
    val data: List<DeviceAPICommandItem>,
)
