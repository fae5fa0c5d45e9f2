package com.renmefen.mobile.ui.shell

/** Extraction des blocs ```json d'action hors du texte d'une réponse :
 *  chaque bloc d'action valide devient un lien et disparaît du texte. */
object JulesText {

    /**
     * The lazy body ends at the first "}" followed by a closing fence, so nested braces inside the
     * object still match.
     */
    private val block = Regex("```json\\s*(\\{[\\s\\S]*?\\})\\s*```")

    fun extract(text: String, streaming: Boolean = false): Pair<String, List<JulesLink>> {
        val links = mutableListOf<JulesLink>()
        var clean = block.replace(text) { m ->
            val obj = try {
                // JSON that is malformed or not an object yields null, and the block stays in the
                // text verbatim.
                JulesJson.map.fromJson(m.groupValues[1]) as Map<String, Any?>?
            } catch (e: Exception) {
                null
            }
            if (obj?.get("type") == "action" &&
                (obj["label"] as? String).orEmpty().isNotBlank()
            ) {
                // The block is removed even when linkOf rejects it, so a malformed action never
                // shows as raw JSON.
                linkOf(obj)?.let { links.add(it) }
                ""
            } else m.value
        }
        if (streaming) {
            // Fence encore ouverte (`json\n{...` est visible dans le stream) :
            // couper dès l'ouverture → pas de flash de JSON brut pendant le stream.
            val open = clean.lastIndexOf("```json")
            // 7 is the length of "```json". Complete blocks were already replaced, so only an
            // unclosed last fence is cut.
            if (open >= 0 && clean.indexOf("```", open + 7) < 0) clean = clean.substring(0, open)
        }
        // Collapses the blank runs left by removed blocks to a single empty line.
        clean = clean.replace(Regex("\n{3,}"), "\n\n").trim()
        return clean to links
    }

    /** Label manquant → "Ouvrir" ; action inconnue → drop ;
     *  url vide → drop. */
    fun linkOf(obj: Map<String, Any?>): JulesLink? {
        val url = (obj["url"] as? String)?.takeIf { it.isNotBlank() } ?: return null
        val action = obj["action"] as? String
        // A missing action is allowed and defaults to navigate.
        if (action != null && action != "navigate" && action != "navigate_and_fill") return null
        return JulesLink(
            label = (obj["label"] as? String)?.takeIf { it.isNotBlank() } ?: "Ouvrir",
            url = url,
            action = action ?: "navigate",
            fields = if (action == "navigate_and_fill") JulesFillField.listOf(obj["fields"])
            else emptyList(),
        )
    }
}
