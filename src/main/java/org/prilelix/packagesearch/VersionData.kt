/*
 * Holds latest version data, with Gson mapping each snake_case JSON key to its nullable property.
 */
package org.prilelix.packagesearch

import com.google.gson.annotations.SerializedName

data class VersionData(
    @SerializedName("latest_version")  val latest_version: String?,
    @SerializedName("latest_version_code") val latest_version_code: Long?,
    @SerializedName("latest_version_codes") val latest_version_codes: String?
)
