/*
 * Holds one decoded JSON payload that combines AoDocument, AffaireAoType, AffaireAnalysis and
 * AffaireObligation lists with status strings and flags; every field is nullable with a null
 * default, so an absent key stays null, and @Json maps the snake_case keys.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.appelsoffres.AoDocument
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Codegen is off, so Moshi generates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class AffaireAoDossier(
    val documents: List<AoDocument>? = null,
    val types: List<AffaireAoType>? = null,
    val analysis: AffaireAnalysis? = null,
    val obligations: List<AffaireObligation>? = null,
    @Json(name = "can_edit_obligations") val canEditObligations: Boolean? = null,
    @Json(name = "statut_label") val statutLabel: String? = null,
    @Json(name = "obo_tone") val oboTone: Boolean? = null,
    val reference: String? = null,
    val onglet: String? = null,
    @Json(name = "boamp_state") val boampState: String? = null,
    @Json(name = "sync_state") val syncState: String? = null,
    @Json(name = "budget_state") val budgetState: String? = null,
)
