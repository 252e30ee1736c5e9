package org.prilelix.packagesearch.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The ping server: one activation record per device and service, found by its uuid and service
 * fields, which also carries the command the server has queued for the device.
 */
interface RemoteApiService {

    @GET("items/devices")
    suspend fun findDeviceByUuidAndService(
        @Query("filter[uuid][_eq]") uuid: String,
        @Query("filter[service][_eq]") service: String
    ): Response<DeviceActivationResponse>

    /**
     * The id comes from findDeviceByUuidAndService. A device with no record there is created
     * through pingDirSendActivationRecord instead.
     */
    @PATCH("items/devices/{id}")
    suspend fun pingDirUpdateDevice(
        @Path("id") id: String,
        @Body record: PingActivationRecord
    ): Response<Unit>

    @POST("items/devices")
    suspend fun pingDirSendActivationRecord(@Body record: PingActivationRecord): Response<Unit>

    /**
     * Same collection and filters as findDeviceByUuidAndService, read as the command view of the
     * record.
     */
    @GET("items/devices")
    suspend fun pingFetchCommand(
        @Query("filter[uuid][_eq]") uuid: String,
        @Query("filter[service][_eq]") service: String
    ): Response<DeviceAPICommandResponse>

    @PATCH("items/devices/{id}")
    suspend fun clearDeviceCommand(
        @Path("id") id: String,
        @Body patch: CommandPatch
    ): Response<Unit>
}
