package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Une fiche trouvée par la recherche globale. */

@JsonClass(generateAdapter = false)
data class SearchResult(
    val module: String? = null,
    val type: String? = null,
    val icon: String? = null,
    val uuid: String? = null,
    val label: String? = null,
    val sub: String? = null,
) {
    /** Module utilisateur de la fiche, d’après son module d’enregistrement. */
    val moduleId: String?
        get() = KrmNativeRoutes.moduleIdForRecord(module)

    /** Route native de la fiche. */
    val nativeRoute: String?
        get() = KrmNativeRoutes.forRecord(module, uuid)
}
