package com.renmefen.mobile.data

/**
 * Accès réseau step-up via [ApiClient].
 */
class StepUpRepository(private val session: SessionStore.Session) {

    /** Poste le mot de passe (+OTP optionnel) et remonte l'état renvoyé. */
    suspend fun verify(password: String, otp: String?): StepUpState = ApiClient.call(
        session,
        StepUpState::class.java,
        "POST",
        StepUpLogic.ENDPOINT,
        emptyMap(),
        StepUpLogic.body(password, otp),
    )

    /** Relit l'état step-up courant. */
    suspend fun status(): StepUpState = ApiClient.call(
        session,
        StepUpState::class.java,
        "GET",
        StepUpLogic.ENDPOINT,
        emptyMap(),
        null,
    )
}
