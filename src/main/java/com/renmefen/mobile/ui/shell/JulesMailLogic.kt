package com.renmefen.mobile.ui.shell

// ════════════════════════════════════════════════════════════════════════════
// Logique pure du mail vu par Jules — sans I/O ni état.
//
// [draftText] retire uniquement une ligne d'introduction terminée par « : »
// placée avant le texte de la réponse.
// ════════════════════════════════════════════════════════════════════════════

object JulesMailLogic {

    /** Les quatre actions rapides proposées sur un mail : libellé affiché et prompt. */
    val asks: List<JulesMailAsk> = listOf(
        JulesMailAsk("Résumer", "Résume ce mail et dis-moi ce qu'on attend de moi."),
        JulesMailAsk(
            "Préparer une réponse",
            "Rédige une réponse à ce mail, au vouvoiement, sur un ton professionnel. " +
                "Donne uniquement le texte de la réponse, prêt à envoyer, sans commentaire autour.",
        ),
        JulesMailAsk(
            "Documents liés",
            "Retrouve dans le KRM les documents dont parle ce mail.",
        ),
        JulesMailAsk(
            "Historique client",
            "Quel est l'historique avec l'expéditeur de ce mail (factures, tickets, contrats) ?",
        ),
    )

    /** Objet affichable de la puce : « (sans objet) » quand la ligne est vide. */
    fun subject(s: String?): String = s?.trim()?.takeIf { it.isNotEmpty() } ?: "(sans objet)"

    /** Texte de la puce affiché tant que Jules est en mode mail. */
    fun chip(s: String?): String = "Sur le mail : ${subject(s)}"

    /** Contexte écran transmis à Jules pour un mail reçu. */
    fun context(f: JulesMailFocus): AiScreenContext = AiScreenContext(
        module = "communication",
        type = "inbound_mail",
        uuid = null,
        id = f.id,
        title = "Mail : ${subject(f.subject)}".take(200),
        screenTitle = "Mail — ${subject(f.subject)}".take(200),
        screenContent = f.screenContent,
    )

    /**
     * Texte joint au contexte quand Jules s'ouvre sur un mail : un en-tête
     * (De, À, Date, Objet, uuid du mail) suivi du corps. [limit] plafonne la
     * longueur totale en caractères ; seul le corps est tronqué, et la
     * troncature est signalée par [TRUNCATED_MARK].
     */
    fun screenContent(
        subject: String?,
        fromName: String?,
        fromEmail: String?,
        to: String?,
        date: String?,
        uuid: String,
        body: String?,
        limit: Int = SCREEN_LIMIT,
    ): String {
        // Valeur rognée, ou null si vide.
        fun v(x: String?): String? = x?.trim()?.takeIf { it.isNotEmpty() }

        // Name and email give "name <email>", email alone gives "<email>", and neither gives "—"
        // below.
        val from = listOfNotNull(v(fromName), v(fromEmail)?.let { "<$it>" })
            .joinToString(" ")
        val head = buildList {
            add("De : ${from.ifEmpty { "—" }}")
            v(to)?.let { add("À : $it") }
            v(date)?.let { add("Date : $it") }
            add("Objet : ${subject(subject)}")
            add("Identifiant du mail (mail_uuid) : $uuid")
        }
        // The header ends with a blank line, and its full length counts against limit.
        val header = head.joinToString("\n") + "\n\n"
        val text = v(body) ?: "(corps non chargé — seul l'aperçu est disponible)"
        // If the header alone reaches limit, room is 0 and the result still exceeds limit, because
        // the header is never cut.
        val room = (limit - header.length).coerceAtLeast(0)
        return if (text.length <= room) {
            header + text
        } else {
            // With limit 100 and a 60-character header, room is 40: the body keeps 21 characters
            // plus the 19-character mark, giving 100. If room is under 19, no body is kept, but
            // the mark is still added.
            header + text.take((room - TRUNCATED_MARK.length).coerceAtLeast(0)) + TRUNCATED_MARK
        }
    }

    /**
     * HTML → texte par un nettoyage léger : scripts et styles retirés, fins de
     * blocs converties en sauts de ligne, balises supprimées, entités courantes
     * décodées, lignes vides multiples réduites.
     */
    fun plainText(html: String): String = html
        .replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), "")
        .replace(Regex("(?i)<br\\s*/?>|</p>|</div>|</tr>|</li>|</h[1-6]>"), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")
        .replace(Regex("[ \\t]+\\n"), "\n")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()

    /**
     * Corps du mail : [text], à défaut [html] converti par [plainText], à défaut
     * [excerpt] rogné ; chaîne vide si rien n'est disponible.
     */
    fun bodyText(text: String?, html: String?, excerpt: String?): String {
        // Text wins over HTML, and HTML over excerpt. HTML that cleans down to nothing falls
        // through to the excerpt.
        text?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        if (!html.isNullOrEmpty()) plainText(html).takeIf { it.isNotEmpty() }?.let { return it }
        // The trimmed excerpt may itself be empty.
        return excerpt?.trim() ?: ""
    }

    /**
     * Garde le BROUILLON de réponse et écarte seulement une première ligne
     * d'introduction terminée par « : » (120 caractères au plus).
     */
    fun draftText(reply: String?): String {
        val t = (reply ?: "").trim()
        val nl = t.indexOf('\n')
        // A single-line reply has no intro to drop and is returned trimmed.
        if (nl < 0) return t
        val introHeader = t.substring(0, nl).trim()
        val after = t.substring(nl).trim()
        // "Voici la réponse :\nBonjour…" gives "Bonjour…". An intro without a final ':', one
        // longer than 120 characters, or one with nothing after it keeps the whole text.
        return if (introHeader.endsWith(":") && introHeader.length <= 120 && after.isNotEmpty()) after else t
    }

    /**
     * Vrai si une réponse complète peut être proposée comme brouillon : un mail
     * identifié, une réponse non vide et plus de flux en cours.
     */
    fun offersDraft(mailUuid: String?, reply: String?, streaming: Boolean): Boolean =
        !mailUuid.isNullOrEmpty() && !streaming && !reply.isNullOrBlank()

    /**
     * Caps header, body and truncation mark together, in characters.
     */
    const val SCREEN_LIMIT: Int = 11_000
    const val TRUNCATED_MARK: String = " […] (mail tronqué)"
}
