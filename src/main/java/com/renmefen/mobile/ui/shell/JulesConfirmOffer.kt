package com.renmefen.mobile.ui.shell

/** Voice-confirm offer for a narrated Jules approval. */
data class JulesConfirmOffer(
    val target: JulesVoiceTarget,
    /** Action to confirm, or null when there is none. */
    val action: String?,
    val voiceConfirmable: Boolean,
    val risky: Boolean,
    /** Spoken confirmation prompt, or null. */
    val prompt: String?,
)
