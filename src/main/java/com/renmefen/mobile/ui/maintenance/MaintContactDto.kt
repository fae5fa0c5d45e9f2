/*
 * Holds a maintenance contact read from snake_case JSON keys and builds a display label from a
 * short title and the full name.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Contacts ─────────────────────────────────────────────────────────────────

@JsonClass(generateAdapter = false)
data class MaintContactDto(
    val uuid: String,
    val civility: String?,
    @Json(name = "first_name") val firstName: String?,
    @Json(name = "last_name")  val lastName: String?,
    @Json(name = "full_name")  val fullName: String?,
    val role: String?,
    val email: String?,
    val phone: String?,
    val mobile: String?,
    @Json(name = "is_primary")        val isPrimary: Boolean?,
    @Json(name = "receive_reports")   val receiveReports: Boolean?,
) {
    val displayName: String
        get() {
            // Null or unknown civility codes give an empty prefix; for example, "dr" becomes "Dr".
            val civ = when (civility) { "mr" -> "M."; "mrs" -> "Mme"; "ms" -> "Mlle"; "dr" -> "Dr"; else -> "" }
            // A null or blank fullName falls back to "Contact"; firstName and lastName are not
            // used here.
            val name = fullName?.ifBlank { "Contact" } ?: "Contact"
            // For example, civility "mrs" and fullName "Anne Roy" give "Mme Anne Roy", and a null
            // civility gives just "Anne Roy".
            return if (civ.isEmpty()) name else "$civ $name"
        }
}
