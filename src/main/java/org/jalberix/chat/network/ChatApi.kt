package org.jalberix.chat.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The backend's REST calls, relative to the base URL. */
interface ChatApi {
    @GET("api/v1/app/version")
    suspend fun appVersion(): AppVersionResponse

    @POST("api/v1/qr/validate")
    suspend fun validate(@Body request: ValidateRequest): ValidateResponse

    @POST("api/v1/register")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    /** The last [limit] messages, oldest first. */
    @GET("api/v1/messages")
    suspend fun history(
        @Header("Authorization") authorization: String,
        @Query("limit") limit: Int,
    ): HistoryResponse
}

/** The Authorization header value for a session token. */
fun bearerHeader(token: String): String = "Bearer $token"
