/*
 * Retrofit endpoint that resolves a mobile code; returning Response lets callers check the HTTP
 * status before unwrapping the Envelope.
 */
package com.renmefen.mobile.data

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

/** Directory resolver for mobile codes. */
interface DirectoryApi {
    @GET("api/v1/mobile/resolve/{code}")
    suspend fun resolve(@Path("code") code: String): Response<Envelope<ResolveData>>
}
