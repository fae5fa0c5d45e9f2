/*
 * Reads an authenticated GET response fully into memory as bytes, mapping 401, other non-2xx codes
 * and I/O failures to ApiException.
 */
package com.renmefen.mobile.data

import java.io.IOException

internal fun fetchBytesBody(session: SessionStore.Session, url: String): ByteArray {
    val req = ApiClient.absoluteRequest(session, url).get().build()
    return try {
        ApiClient.http.newCall(req).execute().use { response ->
            if (response.code == 401) throw ApiException("UNAUTHENTICATED", "Session expirée")
            if (response.code !in 200..299) throw ApiClient.fileFailure(response)
            // A response without a body yields an empty array, never null.
            response.body?.bytes() ?: ByteArray(0)
        }
    } catch (e: IOException) {
        throw ApiException("NETWORK", ApiErrorMessages.network(e))
    }
}
