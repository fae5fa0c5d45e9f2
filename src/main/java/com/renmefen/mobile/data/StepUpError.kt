package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

// Erreur step-up. `details` transporte le scope, la durée en minutes,
// l'endpoint et si un OTP est requis.
@JsonClass(generateAdapter = false)
data class StepUpError(
    val code: String? = null,
    val message: String? = null,
    val details: StepUpDetails? = null,
)
