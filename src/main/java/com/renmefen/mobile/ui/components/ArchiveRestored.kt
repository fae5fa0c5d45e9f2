package com.renmefen.mobile.ui.components

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Réponse de `POST {base}/{uuid}/restore` : identifiant de la fiche restaurée (route
 * d'ouverture) et, s'il y en a un, son code de connexion.
 */
@JsonClass(generateAdapter = false)
data class ArchiveRestored(
    val id: String,
    @Json(name = "license_number") val licenseNumber: String? = null,
)
