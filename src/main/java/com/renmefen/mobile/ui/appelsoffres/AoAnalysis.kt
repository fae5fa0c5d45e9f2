/*
 * Moshi fills this AI analysis reply with loosely typed payloads, and the derived getters cast
 * them to a map or lists, falling back to empty, while pending reads the status string.
 */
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
     * Keys are turned into strings; a fields value that is null or not a JSON object yields an
     * empty map.
     */
    val fieldMap: Map<String, Any?> get() =
        (fields as? Map<*, *>)?.mapKeys { it.key.toString() } ?: emptyMap()

    /**
     * The cast list is copied by toList; null or any non-list value gives an empty list.
     */
    val lines: List<Any?> get() = (devisLines as? List<*>)?.toList() ?: emptyList()

    /**
     * Same cast-or-empty rule as lines, applied to attention_points.
     */
    val points: List<Any?> get() = (attentionPoints as? List<*>)?.toList() ?: emptyList()

    /**
     * Same cast-or-empty rule, applied to obligations.
     */
    val obligationList: List<Any?> get() = (obligations as? List<*>)?.toList() ?: emptyList()

    /**
     * Only these three status strings count as pending; null or any other value, such as "failed",
     * gives false.
     */
    val pending: Boolean
        get() = status == "pending" || status == "processing" || status == "running"
}
