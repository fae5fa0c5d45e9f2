package com.renmefen.mobile.data

/**
 * Résultat pur d'un appel vie privée, indépendant d'Android.
 */
sealed class LocationPrivacyResult {
    data class State(val state: LocationPrivacyState) : LocationPrivacyResult()

    /** 404/405 ou réponse illisible : API absente. */
    object Unsupported : LocationPrivacyResult()

    /** Mode non activé sur l'org : porte le motif. */
    data class Refused(val reason: String) : LocationPrivacyResult()

    data class Failed(val message: String) : LocationPrivacyResult()

    companion object {
        const val DEFAULT_REFUSAL = "Le mode vie privée n'est pas activé pour cette organisation."

        /**
         * Unparseable data means the API is absent, not that the call failed.
         */
        fun fromData(data: Any?): LocationPrivacyResult {
            val state = LocationPrivacyState.fromJson(data)
            return if (state != null) State(state) else Unsupported
        }

        /**
         * Classe une erreur réseau : 404/405 ou corps illisible (PARSE/EMPTY)
         * donnent Unsupported, PAS Failed. Le code PRIVACY_DISABLED ou un 403
         * interdit disent que le mode n'est pas activé sur l'org.
         */
        fun fromError(code: String, message: String?, status: Int?): LocationPrivacyResult {
            // Blank messages count as absent, so the default text is used.
            val safe = message?.trim()?.takeIf { it.isNotEmpty() }
            // Order matters: PRIVACY_DISABLED is checked before status, so it yields Refused even
            // on a 404.
            return when {
                code == "PRIVACY_DISABLED" -> Refused(safe ?: DEFAULT_REFUSAL)
                // A 403 is a refusal only with these codes; any other 403 falls through to the
                // later rules.
                status == 403 && (code == "HTTP_403" || code == "FORBIDDEN") ->
                    Refused(DEFAULT_REFUSAL)
                status == 404 || status == 405 -> Unsupported
                code == "PARSE" || code == "EMPTY" -> Unsupported
                else -> Failed(safe ?: "Erreur serveur")
            }
        }
    }
}
