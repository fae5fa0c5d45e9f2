package com.renmefen.mobile.ui.shell

/**
 * Logique PURE de Jules sur l'écran ouvert : parsing, filtrage de clés, plan, confirmation, skip,
 * écran courant. Aucun import Compose/Android/réseau → JVM pur, testable.
 */
object JulesScreenLogic {

    /** Fenêtre de confirmation d'une action d'écran : 3 min. */
    const val CONFIRM_WINDOW_MS: Long = 180_000

    /** Préfixe des jetons locaux des demandes d'écran. */
    const val LOCAL_TOKEN_PREFIX = "screen:"

    /** Mots de clé qui ne font que lire ou naviguer : une action ainsi nommée n'écrit pas. */
    private val READ_ONLY_KEY_WORDS: Set<String> = setOf(
        "open", "show", "view", "display", "go", "goto", "navigate",
        "preview", "print", "refresh", "reload", "filter", "search",
        "sort", "tab", "expand", "collapse", "toggle_view", "zoom",
        "focus", "copy", "select", "next", "prev", "previous",
        "back", "close_panel", "help", "read", "list"
    )

    /** `"<module>|<key>"` : identifie l'écran ouvert. */
    fun ref(module: String, key: String): String = "$module|$key"

    /** Vrai si la clé peut muter l'état → « oui/non ». Une clé vide est traitée comme une écriture ;
     *  une clé (ou son premier segment non vide, séparé par `_`, `-` ou `.`) qui est un mot de
     *  lecture n'écrit pas. */
    fun isWriteActionKey(key: String): Boolean {
        // Matching ignores case and surrounding spaces.
        val k = key.trim().lowercase()
        if (k.isEmpty()) return true
        // This checks the whole key first because multi-word entries like "close_panel" or
        // "toggle_view" would otherwise be split, and only their first word would be tested.
        if (k in READ_ONLY_KEY_WORDS) return false
        // Splitting makes "refresh_all" read-only through "refresh" and leaves "delete_open" a
        // write through "delete". A key made only of separators, such as "__", has no non-empty
        // segment, so it is compared whole and counts as a write.
        val head = k.split('_', '-', '.').firstOrNull { it.isNotEmpty() } ?: k
        return head !in READ_ONLY_KEY_WORDS
    }

    /** Extrait les blocs ```json … ``` du texte et ne retient que les actions portant sur l'écran. */
    fun parse(text: String): List<JulesUiAction> =
        block.findAll(text).mapNotNull { m ->
            val obj = try {
                // A block that is not valid JSON, or is not an object, is dropped without failing
                // the other blocks.
                @Suppress("UNCHECKED_CAST")
                JulesJson.map.fromJson(m.groupValues[1]) as? Map<String, Any?>
            } catch (e: Exception) { null } ?: return@mapNotNull null
            uiActionOf(obj)
        }.toList()

    /**
     * The lazy match ends at the first closing brace that is followed by a fence, so nested braces
     * inside one block are kept.
     */
    private val block = Regex("```json\\s*(\\{[\\s\\S]*?\\})\\s*```")

    /** Reconnaît un gabarit UI standard (`page_action`/`fill_form`/`click_tab`) ; tout autre objet
     *  donne null. */
    fun uiActionOf(obj: Map<String, Any?>): JulesUiAction? {
        val type = obj["type"]
        // A missing type is accepted; any other value than "action" rejects the object.
        if (type != null && type != "action") return null
        val action = obj["action"] as? String ?: return null
        if (action !in uiKinds) return null
        return JulesUiAction(
            action = action,
            label = obj["label"] as? String,
            key = (obj["key"] as? String)?.trim(),
            // `writes` peut être bool, nombre ou chaîne selon ce que le modèle sérialise ; on normalise.
            writes = when (val w = obj["writes"]) {
                is Boolean -> w
                is Number -> w.toInt() != 0
                is String -> w.lowercase() in setOf("1", "true", "yes")
                else -> null
            },
            tab = (obj["tab"] as? String)?.trim(),
            fields = JulesFillField.listOf(obj["fields"])
        )
    }

    private val uiKinds: Set<String> = setOf("page_action", "fill_form", "click_tab")

    /**
     * Aliases hérités tolérés, chacun remappé vers le nom que l'écran déclare. La partie droite n'est
     * qu'une CIBLE : elle n'est appliquée que si l'écran ne déclare pas le nom hérité, déclare la cible
     * ET qu'elle n'a pas été fournie à côté du champ hérité.
     */
    val LEGACY_FIELD_ALIASES: Map<String, String> =
        mapOf("reply" to "message", "comment" to "message", "internal_note" to "is_private")

    /** Applique l'alias hérité seulement si la cible est déclarée par l'écran ET non fournie à côté. */
    fun canonicalFill(fields: List<JulesFillField>, known: Set<String>): List<JulesFillField> {
        // This is built before any renaming, so a target sent explicitly always takes precedence
        // over its alias.
        val sent = fields.map { it.name }.toSet()
        return fields.map { f ->
            val target = LEGACY_FIELD_ALIASES[f.name] ?: return@map f
            // The check uses the original names. For example, {reply} with known {message} becomes
            // message. {reply, message} leaves reply unchanged, and the filter in plan then drops
            // it.
            if (f.name !in known && target in known && target !in sent)
                f.copy(name = target) else f
        }
    }

    /** Libellé de la case client d'un formulaire pré-rempli, avec la valeur actuelle quand il y en a une. */
    fun customerLabel(name: String?): String {
        // A blank or whitespace-only name shows the plain label without a current value.
        val n = name?.trim()
        return if (n.isNullOrEmpty()) "Client (identifiant)" else "Client (identifiant) — actuel : $n"
    }

    /**
     * Décide quoi faire quand Jules nomme un onglet, un formulaire ou une action de l'écran ouvert. Pur.
     * Ne RÉAGIT jamais à une clé non déclarée, et n'exécute JAMAIS seule une action qui écrit.
     */
    fun plan(a: JulesUiAction, screen: JulesScreenSnapshot?, now: Long): JulesScreenStep {
        val label = a.title
        return when (a.action) {
            "click_tab" -> {
                // The explicit tab takes priority, and the key serves as a fallback.
                val tab = (a.tab ?: a.key ?: "").trim()
                val tabs = screen?.decl?.form?.tabs
                if (tab.isNotEmpty() && screen != null && tabs != null && tab in tabs)
                    JulesScreenStep.Tab(tab, screen.ref)
                else
                    JulesScreenStep.Unavailable("L'écran ouvert n'a pas d'onglet « ${if (tab.isEmpty()) label else tab} ».")
            }
            "fill_form" -> {
                val form = screen?.decl?.form
                // This returns from plan directly, so no fill step is produced for a screen
                // without declared fields.
                if (screen == null || form == null || form.fields.isEmpty()) {
                    return JulesScreenStep.Unavailable("« $label » : l'écran ouvert n'a pas de formulaire à remplir — rien n'a été fait.")
                }
                // Only the declared names are used; values for undeclared fields are filtered out
                // after aliasing.
                val known = form.fields.map { it.name }.toSet()
                // Seulement les champs déclarés par l'écran et porteurs d'une valeur.
                val fields = canonicalFill(a.fields, known).filter { it.name in known && it.value != null }
                if (fields.isEmpty()) JulesScreenStep.Unavailable("Je n'ai pas trouvé ces champs sur l'écran ouvert — rien n'a été rempli.")
                else JulesScreenStep.Fill(fields, screen.ref, screen.decl!!.fillPresents)
            }
            "page_action" -> {
                val key = (a.key ?: "").trim()
                // The first declared action with this exact key wins, compared after trimming.
                val action = if (screen != null) screen.decl?.actions?.firstOrNull { it.key == key } else null
                if (key.isEmpty() || screen == null || action == null)
                    return JulesScreenStep.Unavailable("« $label » : cette action n'est pas proposée par l'écran ouvert — rien n'a été fait.")
                // `writes` vient de la déclaration ; celle du modèle ne peut que RENDRE PLUS prudent
                if (action.writes || a.writes == true) {
                    JulesScreenStep.Confirm(
                        JulesScreenPending(key, action.label, screen.ref, screen.title,
                            action.presents, now + CONFIRM_WINDOW_MS)
                    )
                } else JulesScreenStep.Run(key, action.label, screen.ref, action.presents)
            }
            else -> JulesScreenStep.Unavailable("« $label » : action non prise en charge sur Android.")
        }
    }

    /**
     * L'opérateur a répondu à la confirmation. `current` = instantané ACTUEL de l'écran.
     * Refusée si le délai est dépassé, si l'écran a changé ou s'il ne propose plus l'action.
     */
    fun onConfirm(p: JulesScreenPending, current: JulesScreenSnapshot?, now: Long): JulesScreenConfirm = when {
        // The window is closed at exactly expiresAt. Only this refusal carries true.
        now >= p.expiresAt -> JulesScreenConfirm.Refuse("Délai dépassé : rien n'a été fait. Redemandez à Jules.", true)
        // The ref is "<module>|<key>", so opening another record of the same module also counts as
        // a different screen.
        current == null || current.ref != p.ref ->
            JulesScreenConfirm.Refuse("L'écran a changé depuis ma question : rien n'a été fait.", false)
        current.decl!!.actions.none { it.key == p.key } ->
            JulesScreenConfirm.Refuse("« ${p.label} » n'est plus proposée par cet écran : rien n'a été fait.", false)
        else -> JulesScreenConfirm.Dispatch(p.key, p.ref, p.presents)
    }

    /**
     * Vrai si l'appel a déjà été confirmé via Jules et que sa propre confirmation n'est qu'un
     * « oui/non » : on ne la redemande pas.
     */
    fun skipsOwnConfirm(call: JulesActionCall, own: JulesOwnConfirm): Boolean =
        call.confirmedByJules && own == JulesOwnConfirm.YES_NO

    /** Vrai si l'écran courant est toujours celui désigné par `ref`. */
    fun stillCurrent(ref: String, current: JulesScreenSnapshot?): Boolean = current?.ref == ref

    /**
     * Note honnête d'un pré-remplissage par Jules : les zones sont remplies, RIEN n'est enregistré.
     * Nomme les champs remplis, jamais leurs valeurs.
     */
    fun fillNote(fields: List<JulesFillField>, form: JulesScreenForm?): String {
        // The screen's own field label is preferred, and the shared prefill label is used only
        // when the form does not declare the field.
        val names = fields.map { f -> form?.fields?.firstOrNull { it.name == f.name }?.label ?: JulesCreatePrefill.fieldLabel(f.name) }
        return "Pré-rempli par Jules : ${names.joinToString(", ")}. Rien n'est enregistré : relisez, puis enregistrez vous-même."
    }

    /**
     * Bannière du remplissage : la valeur lisible (`shown`) de chaque champ rempli ; les champs sans
     * valeur lisible sont omis.
     */
    fun fillBanner(fields: List<JulesFillField>, form: JulesScreenForm?): String {
        // Fields without a readable value are left out, which keeps raw values out of the banner.
        val parts = fields.mapNotNull { f ->
            val shown = f.shown ?: return@mapNotNull null
            val label = form?.fields?.firstOrNull { it.name == f.name }?.label ?: JulesCreatePrefill.fieldLabel(f.name)
            "$label : $shown"
        }
        return "Pré-rempli par Jules — ${parts.joinToString(" · ")}. Rien n'est enregistré : relisez, puis enregistrez vous-même."
    }

    /**
     * Représente une demande en attente comme une carte d'action, pour l'afficher dans le panneau
     * d'action existant. L'expiration affichée est le temps restant en secondes (au moins 1).
     */
    fun cardDto(p: JulesScreenPending, now: Long, localToken: String): AiServerActionDto =
        AiServerActionDto(
            action = "page_action",
            label = p.label,
            items = listOf(
                AiServerActionItemDto(
                    id = p.key,
                    label = "Sur l'écran : ${p.title}",
                    detail = "Action de l'écran ouvert, lancée comme un appui sur son bouton."
                )
            ),
            executable = null,
            token = localToken,
            expiresIn = (((p.expiresAt - now)) / 1000).toInt().coerceAtLeast(1)
        )
}
