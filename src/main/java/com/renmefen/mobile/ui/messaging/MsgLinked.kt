package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.JsonClass

/**
 * Linked entity (affaire / project / appel d'offres).
 */
@JsonClass(generateAdapter = false)
data class MsgLinked(
    val type: String?,
    val uuid: String?,
    val code: String?,
    val name: String?,
) {
    val isProject: Boolean get() = type == "project"
    val isAppelOffre: Boolean get() = type == "appel_offre"
    /**
     * Any type other than project or appel_offre, null included, is labelled Affaire, though route
     * still returns null for it.
     */
    val typeLabel: String get() = when {
        isProject -> "Projet"
        isAppelOffre -> "Appel d'offres"
        else -> "Affaire"
    }
    /** Navigation target inside the app; null when the UUID is missing or the type is unknown. */
    val route: String?
        get() {
            val id = uuid ?: return null
            return when (type) {
                "project" -> "projects/$id"
                "appel_offre" -> "appels_offres/$id"
                "affaire" -> "affaires/$id"
                else -> null
            }
        }
    val badgeLabel: String
        get() {
            // Code wins over name; with both null, trim drops the trailing space, leaving just
            // "Projet".
            return "$typeLabel ${code ?: name ?: ""}".trim()
        }
}
