package com.renmefen.mobile.ui.shell

/** Lecture vocale des réponses : seulement quand l'utilisateur parle, toujours, jamais. */
enum class JulesReadAloud(val stored: String, val label: String) {
    /**
     * Each entry pairs a stored key with a display label; keep stored keys distinct.
     */
    VOICE("voice", "Seulement quand je parle"),
    ALWAYS("always", "Toujours"),
    NEVER("never", "Jamais"),
}
