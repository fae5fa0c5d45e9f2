package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Une affaire : id + uuid + code + nom. */
@JsonClass(generateAdapter = false)
data class TsAffaire(
    val id: Long,
    val uuid: String?,
    val code: String?,
    val name: String?,
    // Catégories MO de l'affaire ; clé JSON `mo_categories`.
    @Json(name = "mo_categories") val moCategories: List<TsMoCategory>? = null,
) {
    /** Libellé d'affichage : code + nom, sinon repli sur l'id. */
    val display: String get() = listOfNotNull(code, name).joinToString(" · ").ifEmpty { "Affaire #$id" }
}
