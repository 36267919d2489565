/*
 * Describes the device's HTTP calls as a Retrofit interface: registration and token requests
 * return parsed bodies as Single, while status and app-usage reports to a contextId path return
 * Completable. Every method takes a caller-built header map, so callers add any auth headers.
 */
package com.evdaro.installer.api

import com.evdaro.w.installer.model.api.AppUsageReportBody
import com.evdaro.w.installer.model.api.AuthenticationBody
import com.evdaro.w.installer.model.api.AuthenticationResponse
import com.evdaro.w.installer.model.api.Payload
import com.evdaro.w.installer.model.api.RegistrationBody
import com.evdaro.w.installer.model.api.ReportBody
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DeviceApi {
    @POST("oem/v1/device/register")
    fun registerDevice(
        @Body requestBody: RegistrationBody, @HeaderMap headers: Map<String, String>
    ): Single<Payload>

    @POST("oem/v1/device/token")
    fun requestToken(
        @Body requestBody: AuthenticationBody, @HeaderMap headers: Map<String, String>
    ): Single<AuthenticationResponse>

    @POST("drm/v1/device/{contextId}/status")
    fun reportDeviceStatus(
        @Path("contextId") contextId: Long, @HeaderMap headers: Map<String, String>,
        @Body requestBody: ReportBody
    ): Completable

    @POST("drm/v1/device/{contextId}/appUsagestatus")
    fun reportAppUsage(
        @Path("contextId") contextId: Long, @HeaderMap headers: Map<String, String>,
        @Body requestBody: AppUsageReportBody
    ): Completable

    /**
     * Streaming leaves the body unbuffered, so the subscriber must read and close it; wrapping in
     * Response means non-2xx replies still succeed and need isSuccessful checks.
     */
    @Streaming
    @GET
    fun downloadFile(@Url url: String, @HeaderMap headers: Map<String, String>): Single<Response<ResponseBody>>
}
