package com.renmefen.mobile.ui.shell

/**
 * Découpe un détail d'action en lignes rendables.
 * Pur (aucun Android/Compose) → testable unitairement.
 */
object JulesActionText {

    /**
     * Texte simple → 1 ligne ; détail vide → [].
     * Normalise d'abord les fins de ligne (CRLF/CR → LF), découpe sur `\n`,
     * écarte les lignes vides en tête et CONSÉCUTIVES ainsi que les lignes
     * vides de fin.
     */
    fun detailLines(detail: String): List<String> {
        // CRLF is replaced before lone CR; the reverse order would turn each CRLF into two line
        // breaks.
        val normalized = detail.replace("\r\n", "\n").replace('\r', '\n')
        val raw = normalized.split('\n').map { it.trimEnd() }
        val out = mutableListOf<String>()
        for (line in raw) {
            // The check is also true when out is empty, so leading blanks drop; "a\n\n\nb" gives
            // ["a", "", "b"].
            if (line.isEmpty() && out.lastOrNull()?.isEmpty() != false) {
                // ligne vide en tête ou juste après une ligne vide → ignorée
                continue
            }
            out.add(line)
        }
        // retire les lignes vides terminales
        while (out.isNotEmpty() && out.last().isEmpty()) out.removeAt(out.lastIndex)
        return out
    }
}
