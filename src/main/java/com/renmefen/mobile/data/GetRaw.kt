/*
 * Runs an authenticated GET that prefers HTML, then JSON, and returns the body text, with no cache
 * and no step-up.
 */
package com.renmefen.mobile.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GET renvoyant le texte brut de la réponse. */
suspend fun ApiClient.getRaw(
    session: SessionStore.Session,
    path: String,
    query: Map<String, String> = emptyMap(),
): String =
    withContext(Dispatchers.IO) {
        val request = ApiClient.authed(session, ApiClient.buildUrl(session, path, query))
            .header("Accept", "text/html, application/json;q=0.9, */*;q=0.8")
            .get()
            .build()
        try {
            // The body is read before use closes the response, and a null body becomes an empty
            // string.
            val raw = ApiClient.http.newCall(request).execute().use { response ->
                ApiClient.Raw(response.code, response.body?.string().orEmpty())
            }
            // failure also clears the read cache for refused sessions.
            if (raw.code !in 200..299) throw ApiClient.failure(raw)
            raw.body
        } catch (e: IOException) {
            // I/O errors, including while reading the body, become NETWORK.
            throw ApiException("NETWORK", ApiErrorMessages.network(e))
        }
    }
