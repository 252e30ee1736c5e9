/*
 * Wraps a list of BloatwarePackageItem values under a single data field.
 */
package org.prilelix.packagesearch.data.remote

data class BloatwarePackageResponse(
    val data: List<BloatwarePackageItem>,
)
