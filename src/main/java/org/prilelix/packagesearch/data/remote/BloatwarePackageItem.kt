/*
 * Holds one package record with an optional locale, name and labels.
 */
package org.prilelix.packagesearch.data.remote

data class BloatwarePackageItem(
    val id: String,
    val packageName: String,
    val locale: String?,
    val appName: String?,
    val appLabels: Map<String, String>?,
)
