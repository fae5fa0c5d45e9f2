package com.renmefen.mobile.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** API d'une instance : connexion, utilisateur courant, config et déconnexion. */
interface InstanceApi {
    @POST("api/v1/mobile/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<Envelope<LoginData>>

    @GET("api/v1/mobile/auth/me")
    suspend fun me(
        @Header("Authorization") auth: String,
        @Header("X-Tenant-ID") tenant: String?,
    ): Response<Envelope<UserDto>>

    /** Sans tenant (instance de dev), le serveur répond pour le tenant de l'utilisateur. */
    @GET("api/v1/mobile/config")
    suspend fun config(
        @Header("Authorization") auth: String,
        @Header("X-Tenant-ID") tenant: String?,
    ): Response<Envelope<ConfigData>>

    @POST("api/v1/mobile/auth/logout")
    suspend fun logout(
        @Header("Authorization") auth: String,
        @Header("X-Tenant-ID") tenant: String?,
    ): Response<Unit>
}
