package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ---------------------------------------------------------------------------
// DTO
// ---------------------------------------------------------------------------

/** Réponse IA : analyze*, status ou refine. */
@JsonClass(generateAdapter = false)
data class AoAnalysis(
    @Json(name = "analysis_id") val analysisId: Long? = null,
    val uuid: String? = null,
    val status: String? = null,
    val async: Boolean? = null,
    val fields: Any? = null,
    @Json(name = "devis_lines") val devisLines: Any? = null,
    @Json(name = "attention_points") val attentionPoints: Any? = null,
    val obligations: Any? = null,
    @Json(name = "parse_warning") val parseWarning: Boolean? = null,
    val error: String? = null,
    val message: String? = null,
) {
    /**
     * If fields is null or not a JSON object, this returns an empty map. Keys are converted with
     * toString.
     */
    fun getFieldMap(): Map<String, Any?> =
        (fields as? Map<*, *>)?.mapKeys { it.key.toString() } ?: emptyMap()

    /**
     * These getters return a copy of the list. If the value is null or not a JSON array, they
     * return an empty list.
     */
    fun getLines(): List<Any?> = (devisLines as? List<*>)?.toList() ?: emptyList()

    fun getPoints(): List<Any?> = (attentionPoints as? List<*>)?.toList() ?: emptyList()

    fun getObligationList(): List<Any?> = (obligations as? List<*>)?.toList() ?: emptyList()

    /**
     * Any other status, including null, counts as not pending.
     */
    val pending: Boolean
        get() = status == "pending" || status == "processing" || status == "running"
}
