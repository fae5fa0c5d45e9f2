package com.renmefen.mobile.data

// Métadonnées de scope d'un challenge step-up.
data class StepUpInfo(
    val scope: String?,
    val minutes: Int?,
    val otpRequired: Boolean,
    val message: String?,
)
