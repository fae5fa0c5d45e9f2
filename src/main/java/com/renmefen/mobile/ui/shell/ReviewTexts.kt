package com.renmefen.mobile.ui.shell

/**
 * Übersetzungen für die Freigabe-Ansicht.
 * Was in den eigenen Texten fehlt, fällt auf die Event-Texte unter „reviews.*“
 * zurück, alles andere auf den übergebenen Fallback.
 */
internal class ReviewTexts(raw: Map<String, Any?>?) {
    private val own = InstructionTexts(raw)
    /**
     * This getter re-reads the shared event texts on each access instead of caching them.
     */
    private val ev: InstructionTexts
        get() = JulesInstructionsEvents.texts

    fun find(key: String): String? =
        own.find(key) ?: ev.find("reviews.$key")

    /**
     * Blank matches count as missing. A blank own entry still hides the event text.
     */
    fun t(key: String, fallback: String): String =
        find(key)?.takeIf { it.isNotBlank() } ?: fallback

    fun status(status: String?) =
        status?.let { own.find("statuses.$it") ?: ev.find("reviews.statuses.$it") }

    fun kind(kind: String?) =
        kind?.let { own.find("kinds.$it") ?: ev.find("reviews.kinds.$it") }
}
