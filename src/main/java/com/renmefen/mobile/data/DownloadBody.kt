/*
 * Streams an authenticated GET response into a file and returns the number of bytes copied, or
 * null when the response has no body.
 */
package com.renmefen.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Le corps du téléchargement authentifié (appelé hors thread principal via downloadInIo). */
internal fun downloadBody(session: SessionStore.Session, url: String, dest: File): Long? {
    val req = ApiClient.absoluteRequest(session, url).get().build()
    return try {
        ApiClient.http.newCall(req).execute().use { response ->
            if (response.code == 401) throw ApiException("UNAUTHENTICATED", "Session expirée")
            // Checked after the 401 test, so an expired session is reported as UNAUTHENTICATED
            // rather than through fileFailure.
            if (response.code !in 200..299) throw ApiClient.fileFailure(response)
            dest.parentFile?.mkdirs()
            val body = response.body ?: return null
            body.byteStream().use { input ->
                FileOutputStream(dest).use { out -> input.copyTo(out) }
            }
        }
    } catch (e: IOException) {
        throw ApiException("NETWORK", ApiErrorMessages.network(e))
    }
}
