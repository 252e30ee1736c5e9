/*
 * Maps an API level to its Android version label, returning a fixed fallback text when the level
 * is missing.
 */
package org.prilelix.packagesearch.ui

import org.prilelix.packagesearch.data.local.AndroidVersionCatalog

fun apiLevelToAndroidVersion(apiLevel: Int, labels: Map<Int, String> = AndroidVersionCatalog.labels.value): String {
    return labels[apiLevel] ?: "Unknown Android Version"
}
