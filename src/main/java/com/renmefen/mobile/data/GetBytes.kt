/*
 * Fetches a file's raw bytes with an authenticated GET on the shared client, inside the IO
 * dispatcher, and turns failures into exceptions for the caller.
 */
package com.renmefen.mobile.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GET renvoyant les octets bruts de la réponse. Une 401 lève `UNAUTHENTICATED`.
 */
suspend fun ApiClient.getBytes(
    session: SessionStore.Session,
    path: String,
    query: Map<String, String> = emptyMap(),
    accept: String = "*/*",
): ByteArray =
    withContext(Dispatchers.IO) {
        val request = ApiClient.authed(session, ApiClient.buildUrl(session, path, query))
            .header("Accept", accept)
            .get()
            .build()
        try {
            // use closes the response even when a status check throws.
            ApiClient.http.newCall(request).execute().use { response ->
                if (response.code == 401) throw ApiException("UNAUTHENTICATED", "Session expirée")
                if (response.code !in 200..299) {
                    // For a 403, fileFailure may return StepUpNeeded, which the step-up loop
                    // catches instead of an ApiException.
                    throw ApiClient.fileFailure(response)
                }
                // A missing body gives an empty array, not an error.
                response.body?.bytes() ?: ByteArray(0)
            }
        } catch (e: IOException) {
            // Transport I/O errors become NETWORK.
            throw ApiException("NETWORK", ApiErrorMessages.network(e))
        }
    }
