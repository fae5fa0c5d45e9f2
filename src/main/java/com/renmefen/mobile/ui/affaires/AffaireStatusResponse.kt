/*
 * Holds an affaire status decoded by Moshi. Every field defaults to null, so JSON keys that are
 * absent stay null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireStatusResponse(
    val uuid: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
)
