/*
 * Holds one activation report's device, organisation, service and country fields as immutable
 * values.
 */
package org.prilelix.packagesearch.data.remote

data class ActivationRecord(
    val os: String,
    val make: String,
    val model: String,
    val uuid: String,
    val orgId: String,
    val service: String,
    val countryCode: String,
)
