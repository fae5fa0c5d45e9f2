package com.renmefen.mobile.ui.shell

/**
 * Configuration vocale effective.
 *
 * Les valeurs sont ASSAINIES ici, à partir du DTO reçu (qui peut être absent
 * ou partiel) : durées et limites sont ramenées dans des bornes, les listes
 * de phrases sont nettoyées.
 */
data class JulesVoiceConfig(
    val enabled: Boolean = true,
    val silenceMs: Long = 900L,
    val idleS: Int = 20,
    val maxSpokenChars: Int = 600,
    val confirmEnabled: Boolean = true,
    val exitPhrases: List<String> = LOCAL_EXIT,
    val confirmPhrases: List<String> = emptyList(),
    val cancelPhrases: List<String> = LOCAL_CANCEL,
    val confirmForbidden: List<String> = emptyList(),
) {
    companion object {
        /**
         * Used when exit_phrases is absent or holds only blank entries after trimming.
         */
        val LOCAL_EXIT = listOf(
            "stop", "merci jules", "c'est tout", "au revoir jules", "fin de la conversation",
        )
        /**
         * Used the same way for cancel_phrases.
         */
        val LOCAL_CANCEL = listOf("non", "annule", "j'annule", "laisse tomber", "non merci")

        /** Depuis le DTO (absent / partiel) : assainit chaque champ. */
        fun from(dto: JulesVoiceConfigDto?): JulesVoiceConfig {
            // A missing DTO yields the constructor defaults, which match the per-field defaults
            // below.
            if (dto == null) return JulesVoiceConfig()
            // Each number is clamped after defaulting, so silence_ms 100 becomes 300 and idle_s
            // 900 becomes 600. Confirm lists get no fallback and may end up empty.
            return JulesVoiceConfig(
                enabled = dto.enabled ?: true,
                silenceMs = (dto.silenceMs ?: 900).coerceIn(300, 5000).toLong(),
                idleS = (dto.idleS ?: 20).coerceIn(5, 600),
                maxSpokenChars = (dto.maxSpokenChars ?: 600).coerceIn(80, 4000),
                confirmEnabled = dto.confirmEnabled ?: true,
                exitPhrases = fromList(dto.exitPhrases, LOCAL_EXIT),
                confirmPhrases = (dto.confirmPhrases ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() },
                cancelPhrases = fromList(dto.cancelPhrases, LOCAL_CANCEL),
                confirmForbidden = (dto.confirmForbidden ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() },
            )
        }

        /** Liste fournie (non vide après assainissement) → sinon défaut local. */
        private fun fromList(l: List<String>?, fallback: List<String>): List<String> =
            l?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null } ?: fallback
    }
}
