package com.renmefen.mobile.ui.shell

/**
 * Le curseur de parole de l'avatar.
 *
 * À chaque état du texte brut reçu ([feed]), il ne rend que les phrases pas
 * encore dites, et `spokenUpTo` avance dans le flux brut : il ne [take] jamais
 * deux fois la même part. Les blocs de code (entre ```) sont sautés.
 *
 * Le découpage en phrases et le nettoyage du texte à dire vivent dans
 * [JulesVoiceLogic].
 */
class JulesSpeechCursor(
    /** Budget de parole, en caractères. Ce qui dépasse reste à l'écran. */
    private val budget: Int = 320,
) {
    private var spokenUpTo = 0
    private var used = 0
    private var count = 0

    /** Vrai une fois le budget dépassé : le reste s'affiche, il ne se dit pas. */
    var truncated = false
        private set

    /** L'avatar a-t-il déjà dit au moins une phrase ? */
    val spokenAny: Boolean get() = count > 0

    /**
     * Les phrases à dire maintenant, tirées de [raw]. Tant que la réponse est
     * incomplète, on s'arrête à la dernière fin de phrase, et un bloc de code
     * encore ouvert n'est pas dépassé.
     */
    fun feed(raw: String, complete: Boolean): List<String> {
        // If the raw text shrank, clamp the cursor so later substrings stay in range.
        if (raw.length < spokenUpTo) spokenUpTo = raw.length
        val out = mutableListOf<String>()
        while (spokenUpTo < raw.length) {
            val open = raw.indexOf("```", spokenUpTo)
            if (open < 0) {
                val tail = raw.substring(spokenUpTo)
                // Incomplete text is spoken only up to its last sentence end; with no boundary,
                // end is 0 and the cursor waits for more text.
                val end = if (complete) tail.length else JulesVoiceLogic.lastSentenceBoundary(tail) ?: 0
                if (end > 0) {
                    out += take(tail.substring(0, end))
                    spokenUpTo += end
                }
                break
            }
            if (open > spokenUpTo) out += take(raw.substring(spokenUpTo, open))
            val close = raw.indexOf("```", open + 3)
            when {
                close >= 0 -> spokenUpTo = close + 3
                // A block still open once the text is complete is skipped to the end.
                complete -> spokenUpTo = raw.length
                // Bloc encore ouvert : on reprendra au marqueur.
                else -> {
                    // The cursor stays on the opening fence, so the next feed rescans the block.
                    spokenUpTo = open
                    break
                }
            }
        }
        return out
    }

    /** Les phrases dictables du morceau, dans la limite du budget. */
    private fun take(piece: String): List<String> {
        val out = mutableListOf<String>()
        val sentences = JulesVoiceLogic.sentences(JulesVoiceLogic.speakable(piece))
        for (s in sentences) {
            if (truncated) break
            // The first sentence is always kept, even past the budget.
            if (count > 0 && used + s.length > budget) {
                truncated = true
                break
            }
            out += s
            // One extra per sentence for the separator: sentences of 100 and 200 characters use
            // 302.
            used += s.length + 1
            count++
        }
        return out
    }

    /**
     * Ce qui se dit après la réponse : d'abord que l'écran en dit plus, puis
     * l'éventuelle question de confirmation.
     */
    fun closing(pendingLabels: List<String>): List<String> =
        listOfNotNull(
            "Le reste est à l'écran.".takeIf { truncated },
            JulesVoiceLogic.confirmQuestion(pendingLabels),
        )
}
