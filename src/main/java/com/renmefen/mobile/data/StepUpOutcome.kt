package com.renmefen.mobile.data

/** Issue d'une tentative step-up (décidée depuis l'`ApiException`). */
sealed class StepUpOutcome {
    /** Identité prouvée. */
    object Success : StepUpOutcome()

    /** Un code 2FA est requis (déclenché par OTP_REQUIRED). */
    data class NeedOtp(val message: String) : StepUpOutcome()

    /** Échec dans l'étape (mauvais mot de passe/code, rate-limit, session morte...). */
    data class Failure(val message: String, val retryable: Boolean = true) : StepUpOutcome()
}
