/*
 * Runs a request synchronously with a bounded retry loop on I/O errors, records server
 * reachability in ConnectionState after every response or final failure, and turns an
 * insecure-instance error into a user-facing ApiException without retrying.
 */
package com.renmefen.mobile.data

import java.io.IOException

import okhttp3.Request

private fun KrmHeaders.InsecureInstanceException.toInsecureInstanceApiException(): ApiException =
    ApiException(
        code,
        "Connexion non sécurisée : cette instance KRM n'est pas en https. Pour protéger vos identifiants, " +
            "l'application refuse de s'y connecter. Contactez votre administrateur.",
    )

/** Exécute la requête, avec jusqu'à [retries] nouvelles tentatives en cas d'erreur réseau. */
internal fun fetchRaw(req: Request, retries: Int): ApiClient.Raw {
    // With retries = 2 there are at most three calls (attempts 0, 1 and 2), with an 800 ms pause
    // after each failed one.
    var attempt = 0
    while (true) {
        try {
            val raw = ApiClient.http.newCall(req).execute().use { response ->
                ApiClient.Raw(response.code, response.body?.string() ?: "")
            }
            // 502-504 : serveur momentanément indisponible.
            // Réponse reçue (même 4xx) = serveur joignable.
            if (raw.code in 502..504) {
                ConnectionState.markUnreachable(
                    "Serveur momentanément indisponible : réessayez dans un instant.",
                )
            } else {
                ConnectionState.markReachable()
            }
            return raw
        } catch (e: IOException) {
            // Checked before the retry limit so a non-https instance fails at once instead of
            // being retried.
            if (e is KrmHeaders.InsecureInstanceException) throw e.toInsecureInstanceApiException()
            if (attempt >= retries) {
                ConnectionState.markUnreachable(ApiErrorMessages.network(e))
                throw ApiException("NETWORK", ApiErrorMessages.network(e))
            }
        }
        attempt++
        Thread.sleep(800)
    }
}
