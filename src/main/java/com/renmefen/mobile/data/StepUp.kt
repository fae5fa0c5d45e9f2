package com.renmefen.mobile.data

/**
 * Helper À-LA-DEMANDE : rejoue [first] tant qu'il renvoie un challenge step-up. Avant chaque rejeu, [challenge] affiche la
 * confirmation (mot de passe + 2FA éventuelle) et renvoie `true` si l'ouverture a réussi (rejeu), `false` si l'utilisateur
 * a annulé (→ échec). Au premier appel sans challenge (cas normal), renvoie [first] SANS AUCUNE interaction.
 *
 * @param statusOf  code HTTP de la réponse.
 * @param bodyOf    corps d'erreur (JSON) de la réponse.
 * @param challenge callback async qui collecte mot de passe/2FA et renvoie si la confirmation a réussi.
 * @param replay    rappelle l'appel original (succès ou nouveau challenge à traiter au tour suivant).
 * @param maxRounds garde-fou anti-boucle (nombre maximal de rejeux).
 */
suspend fun <R> stepUpReplay(
    first: R,
    statusOf: (R) -> Int,
    bodyOf: (R) -> String,
    challenge: suspend (StepUpInfo) -> Boolean,
    replay: suspend () -> R,
    maxRounds: Int = 2,
): R {
    var result = first
    // At most maxRounds challenges are shown; a maxRounds of zero or less returns first without
    // parsing it.
    repeat(maxRounds) {
        val info = StepUpLogic.parse(statusOf(result), bodyOf(result)) ?: return result
        // A cancel throws instead of returning the 403, so callers can tell it apart by the
        // STEP_UP_CANCELLED code.
        if (!challenge(info)) throw ApiException(
            StepUpLogic.CANCELLED,
            StepUpLogic.CANCELLED_MESSAGE,
            403,
        )
        result = replay()
    }
    // Reached only after maxRounds replays; this result may still be a step-up 403, which is
    // returned as is.
    return result
}
