/*
 * Holds one activity's name, label and whether other apps may launch it.
 */
package org.prilelix.packagesearch

data class ActivityDetails(
    val name: String,
    val label: String,
    val exported: Boolean
)
