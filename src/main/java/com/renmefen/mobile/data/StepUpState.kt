package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Résultat typé d'un appel step-up.
 *
 * Les champs absents restent null ; on ne présume pas de valeurs.
 */
@JsonClass(generateAdapter = false)
data class StepUpState(
    val satisfied: Boolean? = null,
    @Json(name = "step_up_until") val stepUpUntil: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    val minutes: Int? = null,
    val scopes: List<String>? = null,
    @Json(name = "otp_required") val otpRequired: Boolean? = null,
)
