package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.SessionStore
import com.renmefen.mobile.data.UploadFile

/**
 * Repository — Appels d'offres + analyse IA.
 */
class AoAiRepository(private val session: SessionStore.Session) {

    private val base = "api/v1/mobile/appels-offres"

    /** IA depuis des fichiers, en mode asynchrone. `instructions` n'est envoyé que s'il n'est pas vide. */
    suspend fun analyzeFiles(files: List<UploadFile>, instructions: String?): AoAnalysis {
        // Files are always analysed asynchronously. Call status() with analysisId while pending is
        // true.
        val form = mutableMapOf<String, String>("async" to "1")
        // Null or blank instructions are left out, not sent as empty text.
        if (!instructions.isNullOrBlank()) form["instructions"] = instructions
        return ApiClient.upload(session, AoAnalysis::class.java, "$base/analyze", files, form)
    }

    /** IA depuis une URL de plateforme. */
    suspend fun analyzeUrl(url: String, instructions: String?): AoAnalysis {
        val body = mutableMapOf<String, Any>("url" to url)
        // Same rule as analyzeFiles, but no async flag is sent for URLs.
        if (!instructions.isNullOrBlank()) body["instructions"] = instructions
        return ApiClient.call(
            session, AoAnalysis::class.java, "POST", "$base/analyze-url",
            body = body,
        )
    }

    /** Polling du statut d'une analyse. */
    suspend fun status(id: Long): AoAnalysis =
        ApiClient.call(session, AoAnalysis::class.java, "GET", "$base/analysis/$id/status")

    /** Affinage d'une analyse par instruction. */
    suspend fun refine(id: Long, instruction: String): AoAnalysis =
        ApiClient.call(
            session, AoAnalysis::class.java, "POST", "$base/refine",
            body = mapOf("analysis_id" to id, "instruction" to instruction),
        )

    /** Création d'un appel d'offres ; les valeurs nulles ne sont pas envoyées. */
    suspend fun create(body: Map<String, Any?>): AoDetail =
        ApiClient.call(session, AoDetail::class.java, "POST", base,
            body = body.filterValues { it != null })
}
