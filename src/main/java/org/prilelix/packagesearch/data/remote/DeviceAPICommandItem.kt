/*
 * Holds an id, a uuid and a command, each nullable, so any may be absent.
 */
package org.prilelix.packagesearch.data.remote

data class DeviceAPICommandItem(
    val id: String?,
    val uuid: String?,
    val command: String?,
)
