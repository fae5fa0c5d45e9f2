package com.renmefen.mobile.data

/**
 * Logique pure de la confirmation par mot de passe (reauth step-up), sans aucun état d'UI.
 */
object StepUpLogic {
    const val ENDPOINT = "api/v1/mobile/auth/step-up"

    /** Code d'erreur du backend signalant qu'une confirmation est requise. */
    const val REQUIRED = "STEP_UP_REQUIRED"

    const val TWO_FACTOR = "TWO_FACTOR_REQUIRED"

    /**
     * Parse l'erreur 403 STEP_UP_REQUIRED.
     *
     * @param status code HTTP de la réponse.
     * @param body   corps d'erreur (JSON).
     * @return les paramètres du challenge, ou null si ce n'est pas un step-up.
     */
    fun parse(status: Int, body: String): StepUpInfo? {
        // The substring test is only a cheap filter before JSON parsing; a body that just mentions
        // the code elsewhere still fails the exact code check below.
        if (status != 403 || !body.contains(REQUIRED)) return null
        // Malformed JSON counts as "not a step-up", so stepUpReplay returns the original response
        // instead of throwing.
        val err = try {
            ApiFactory.moshi.adapter(StepUpErrorEnvelope::class.java).fromJson(body)
        } catch (_: Exception) {
            null
        }
        val e = err?.error ?: return null
        if (e.code != REQUIRED) return null
        // A missing details object or flag means no OTP asked up front; a blank message becomes
        // null.
        return StepUpInfo(
            scope = e.details?.scope,
            minutes = e.details?.minutes,
            otpRequired = e.details?.otpRequired == true,
            message = e.message?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Doit-on demander le TOTP dans la même étape que le mot de passe ?
     *
     * @param info challenge parsé.
     * @return `otpRequired` du challenge.
     */
    fun asksOtpUpFront(info: StepUpInfo): Boolean = info.otpRequired

    /**
     * Décide de l'issue du `verifyStepUp` à partir de l'`ApiException`. `UNAUTHENTICATED` et `TOO_MANY_ATTEMPTS` donnent un
     * échec non réessayable.
     *
     * @param e exception backend après le step-up.
     * @return l'issue utile à la feuille.
     */
    fun outcome(e: ApiException): StepUpOutcome = when (e.code) {
        "OTP_REQUIRED" -> StepUpOutcome.NeedOtp(
            e.message.takeIf { it.isNullOrBlank().not() }
                ?: "Saisissez le code de votre application d'authentification (ou un code de secours).",
        )
        "INVALID_PASSWORD" -> StepUpOutcome.Failure(e.message.takeIf { it.isNullOrBlank().not() } ?: "Mot de passe incorrect.")
        "INVALID_OTP" -> StepUpOutcome.Failure(e.message.takeIf { it.isNullOrBlank().not() } ?: "Code incorrect.")
        "TOO_MANY_ATTEMPTS" -> StepUpOutcome.Failure(
            e.message.takeIf { it.isNullOrBlank().not() } ?: "Trop de tentatives : réessayez dans quelques minutes.",
            retryable = false,
        )
        "UNAUTHENTICATED" -> StepUpOutcome.Failure(e.message, retryable = false)
        else -> StepUpOutcome.Failure(e.message.takeIf { it.isNullOrBlank().not() } ?: "Confirmation impossible pour le moment.")
    }

    /** Construit le corps POST step-up ({password, otp?}). */
    fun body(password: String, otp: String?): Map<String, Any> = buildMap {
        put("password", password)
        // A blank or whitespace-only OTP is left out, so the request carries the password alone.
        otp?.trim()?.takeIf { it.isNotEmpty() }?.let { put("otp", it) }
    }

    /** Invite par défaut pour la saisie du code 2FA. */
    const val OTP_PROMPT = "Saisissez le code de votre application d'authentification (ou un code de secours)."

    /**
     * Thrown by stepUpReplay with status 403 when the user cancels the challenge.
     */
    const val CANCELLED = "STEP_UP_CANCELLED"
    const val CANCELLED_MESSAGE = "Confirmation d'identité annulée : l'action n'a pas été effectuée."
}
