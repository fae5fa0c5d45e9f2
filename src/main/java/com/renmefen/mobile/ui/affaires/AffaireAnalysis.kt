package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Les listes gardent les éléments JSON bruts, sans type imposé. */
@JsonClass(generateAdapter = false)
data class AffaireAnalysis(
    val id: Long? = null,
    val status: String? = null,
    val content: String? = null,
    @Json(name = "key_points") val keyPoints: List<Any>? = null,
    val obligations: List<Any>? = null,
    val deadlines: List<Any>? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "due_date") val dueDate: String? = null,
)
