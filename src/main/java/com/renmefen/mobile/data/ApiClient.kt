package com.renmefen.mobile.data

import com.squareup.moshi.Types
import java.lang.reflect.Type

/** Décode une [Envelope] et renvoie son `data`, sinon lève l’erreur qu’elle porte. */
@Throws(ApiException::class)
fun <T> decodeEnvelope(body: String, type: Type): T {
    val adapter = ApiFactory.moshi.adapter<Envelope<T>>(
        Types.newParameterizedType(Envelope::class.java, type)
    )
    // Any decoding exception, malformed JSON included, becomes PARSE.
    val env = try {
        adapter.fromJson(body)
    } catch (e: Exception) {
        throw ApiException("PARSE", "Réponse illisible : ${e.message}")
    }
    // A null envelope or one without data is EMPTY. Its message comes from error, then from the
    // top-level message.
    return env?.data ?: throw ApiException(
        "EMPTY", env?.error?.message ?: env?.message ?: "Réponse vide",
    )
}

/** Décode un corps JSON sans enveloppe vers [type]. */
@Throws(ApiException::class)
fun <T> decodeRoot(body: String, type: Type): T {
    val v = try {
        ApiFactory.moshi.adapter<T>(type).fromJson(body)
    } catch (e: Exception) {
        throw ApiException("PARSE", "Réponse illisible : ${e.message}")
    }
    return v ?: throw ApiException("EMPTY", "Réponse vide")
}
