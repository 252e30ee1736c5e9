package org.prilelix.packagesearch.data.remote

import okhttp3.RequestBody
import org.prilelix.packagesearch.VersionData
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The package sync server (device package lists and system app metrics) and the version server;
 * each is reached through its own base URL.
 */
interface PackageSyncApiService {

    /**
     * Filters on device_id equal to the uuid. Several records can come back, one per OS level,
     * make and model.
     */
    @GET("items/device_packages")
    suspend fun findDeviceByUuid(@Query("filter[device_id][_eq]") uuid: String): Response<DevicePackagesResponse>

    /**
     * Takes a raw RequestBody, so the caller builds the JSON and sets its media type.
     */
    @PATCH("items/device_packages/{id}")
    suspend fun updateDevicePackages(@Path("id") id: String, @Body body: RequestBody): Response<Unit>

    @POST("items/device_packages")
    suspend fun createDevicePackages(@Body body: RequestBody): Response<Unit>

    /**
     * Exact match on the package name. An empty data list means the server has no version for it.
     */
    @GET("items/package_versions")
    suspend fun getVersionInfo(@Query("filter[package_name][_eq]") packageName: String): Response<VersionInfoResponse>

    // System app metrics: one entry per package, make, model and OS level, shared by all such devices
    @GET("items/bloatware_packages")
    suspend fun findBloatwarePackages(
        @Query("filter[make][_eq]") make: String,
        @Query("filter[model][_eq]") model: String,
        @Query("filter[os][_eq]") os: Int
    ): Response<BloatwarePackageResponse>

    @PATCH("items/bloatware_packages/{id}")
    suspend fun updateBloatwarePackage(@Path("id") id: String, @Body payload: BloatwarePackagePayload): Response<Unit>

    @POST("items/bloatware_packages")
    suspend fun createBloatwarePackage(@Body payload: BloatwarePackagePayload): Response<Unit>
}

/**
 * Records stored for a device id; the system app sync picks the one of its OS level, make and model.
 */
data class DevicePackagesResponse(
    val data: List<DevicePackagesRecord>,
)

/**
 * id is what updateDevicePackages patches. os, make and model pick this device's record.
 */
data class DevicePackagesRecord(
    val id: String,
    val os: Int,
    val make: String,
    val model: String,
)

/**
 * Latest versions known for a package, newest first.
 */
data class VersionInfoResponse(
    val data: List<VersionData>,
)
