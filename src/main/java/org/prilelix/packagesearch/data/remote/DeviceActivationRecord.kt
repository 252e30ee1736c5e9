package org.prilelix.packagesearch.data.remote

/**
 * A stored activation record as the lookup returns it; only its id is read, to patch it.
 */
data class DeviceActivationRecord(
    val id: String?,
)
