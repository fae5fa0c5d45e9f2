package com.renmefen.mobile.ui.shell

/**
 * Pure logic of the CONVERSATION mode: implicit exit, barge-in
 * detection, delegation speech and the `mode conversation` commands.
 * No Android; reuses [JulesVoiceLogic] helpers.
 */
object JulesTalkLogic {

    private val CONVERSATION_COMMANDS = setOf(
        "mode conversation",
        "jules mode conversation",
        "passe en mode conversation",
        "jules passe en mode conversation"
    )

    fun normalize(s: String) = JulesVoiceLogic.normalize(s)

    /** Implicit exit phrase (leading "jules" tolerated), never a request. */
    fun isExit(text: String, config: JulesVoiceConfig): Boolean {
        val n = normalize(text).removePrefix("jules ").trim()
        if (n.isEmpty()) return false
        val phrases = config.exitPhrases.takeIf { it.isNotEmpty() }
            ?: return false
        return phrases.any {
            val p = normalize(it)
            p == n || p == "jules $n"
        }
    }

    /**
     * Real voice during TTS = barge-in: interim hypothesis with at least
     * two words that Jules is not speaking, or an exit phrase ("on
     * arrête") whatever Jules says.
     */
    fun isBargeIn(partial: String, spoken: String, config: JulesVoiceConfig): Boolean {
        if (isExit(partial, config)) return true
        val heard = normalize(partial).split(' ').filter { it.length >= 2 }
        if (heard.size < 2) return false
        val said = normalize(spoken).split(' ').toSet()
        return heard.count { it !in said } >= 2
    }

    /** Voice command switching the session to conversation mode. */
    fun isConversationCommand(text: String) = normalize(text) in CONVERSATION_COMMANDS

    /**
     * Text spoken on delegation: the summary of the trimmed speech;
     * without one, fall back on the content summary.
     */
    fun spoken(speech: String?, content: String, maxChars: Int): String =
        (speech?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { JulesVoiceLogic.spokenSummary(it, maxChars) })
            ?: JulesVoiceLogic.spokenSummary(content, maxChars)
}
