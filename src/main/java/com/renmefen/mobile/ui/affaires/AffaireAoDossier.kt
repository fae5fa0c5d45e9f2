package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.appelsoffres.AoDocument
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so keys missing from the JSON stay null.
 */
@JsonClass(generateAdapter = false)
data class AffaireAoDossier(
    val documents: List<AoDocument>? = null,
    val types: List<AffaireAoType>? = null,
    val analysis: AffaireAnalysis? = null,
    val obligations: List<AffaireObligation>? = null,
    @Json(name = "can_edit_obligations") val canEditObligations: Boolean? = null
)
