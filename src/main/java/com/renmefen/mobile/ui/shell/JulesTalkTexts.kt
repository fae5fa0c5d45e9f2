package com.renmefen.mobile.ui.shell

/**
 * Spoken + visible copy of the voice loop, with a built-in FALLBACK so
 * the conversation never goes mute when the server copy lacks a key.
 */
object JulesTalkTexts {
    /**
     * Keys read by the talk machine: goodbye, idle_timeout, cancelled, stale, not_understood,
     * confirm_question, confirm_button_only. A blank server value also falls back here: a server
     * "goodbye" of " " still gives "À bientôt.".
     */
    val FALLBACK: Map<String, String> = linkedMapOf(
        // Buttons.
        "start_button" to "Conversation",
        "stop_button" to "Arrêter la conversation",
        // One label per state, keyed by JulesTalkState.key.
        "state_listening" to "Je vous écoute",
        "state_thinking" to "Je cherche…",
        "state_speaking" to "Je réponds",
        "state_paused" to "En pause",
        "state_off" to "Conversation terminée",
        // Loop messages.
        "listening_prompt" to "Je vous écoute.",
        "confirm_question" to "Je confirme ?",
        "confirm_hint" to "Dites « je confirme » ou « annule ».",
        "confirm_button_only" to
            "Pour cette action, appuyez sur « Confirmer » à l’écran.",
        "confirmed" to "C'est fait.",
        "cancelled" to "Annulé : rien n'a été fait.",
        "not_understood" to "Je n'ai pas compris. Répétez, ou dites « annule ».",
        "more_on_screen" to "Le reste est à l'écran.",
        "idle_timeout" to "Je m’arrête, faute de vous entendre. Touchez le micro pour reprendre.",
        "goodbye" to "À bientôt.",
        // Permissions / capability.
        "permission_mic" to "Jules a besoin du micro pour vous écouter.",
        "permission_speech" to "Jules a besoin de la reconnaissance vocale pour comprendre ce que vous dites.",
        "permission_denied" to "Le micro est refusé : vous pouvez toujours écrire à Jules.",
        "unavailable" to "La reconnaissance vocale n'est pas disponible ici : écrivez à Jules.",
        "stale" to "La demande a changé : rien n'a été fait. Confirmez à l'écran.",
    )

    /**
     * Builds the key matching the state_ entries above, e.g. LISTENING gives "state_listening".
     */
    fun stateKey(state: JulesTalkState): String = "state_${state.key}"

    /** Server copy wins when non-blank, French fallback otherwise;
     *  a key unknown to both speaks nothing rather than a raw key. */
    fun text(key: String, server: Map<String, String>?): String =
        server?.get(key)?.takeIf { it.isNotBlank() } ?: FALLBACK[key].orEmpty()
}
