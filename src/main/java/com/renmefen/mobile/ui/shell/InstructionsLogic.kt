package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.ApiException
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Consignes de Jules : la logique **pure** sur les DTO et le dictionnaire de
 * libellés — normalisation de la liste des consignes et des groupes de modules,
 * décompte des lancements, permissions de chaque action, construction et
 * validation du brouillon, corps de requête, extraction tolérante des réponses
 * et textes du rattrapage. Les constantes du [Fallback] sont les replis FR.
 */
object InstructionsLogic {

    // --- Constantes ---
    const val SCOPE_MINE = "mine"
    /**
     * These strings are wire values. They are compared with server fields and written into request
     * bodies, so they must match the server's spelling exactly.
     */
    const val SCOPE_COMPANY = "company"
    const val TRIGGER_ALWAYS = "always"
    const val TRIGGER_MAIL = "mail_received"
    const val APPLY_NOW = "now"
    const val APPLY_SINCE = "since"
    const val MODE_APPLY = "apply"
    const val MODE_REVIEW = "review"

    // --- Rattrapage ---

    /** Un rattrapage est en file ou en cours. */
    fun isBackfillRunning(i: InstructionDto): Boolean =
        i.backfillStatus == "queued" || i.backfillStatus == "running"

    /**
     * Rattrapage proposé : jamais pendant un rattrapage en cours ; sinon le
     * champ `can.backfill` du serveur s'il est présent, à défaut seulement pour
     * une consigne mail active modifiable.
     */
    fun canBackfill(i: InstructionDto): Boolean {
        // The running check comes first, so even a server `can.backfill` of true never offers a
        // second backfill while one is queued or running.
        if (isBackfillRunning(i)) return false
        // When the server sends `can.backfill`, its value decides outright, including false. The
        // local rule below applies only when that field is absent.
        i.can?.backfill?.let { return it }
        // The fallback rule needs a mail trigger, an active status and `can.update` exactly true.
        // A null `can` denies the backfill.
        return i.trigger == TRIGGER_MAIL && i.status == "active" &&
            (i.can?.update == true)
    }

    /** Annulation : rattrapage en cours et `can.update` ou `can.backfill`. */
    fun canCancelBackfill(i: InstructionDto): Boolean =
        isBackfillRunning(i) && (i.can?.update == true || i.can?.backfill == true)

    /** Libellé du statut de rattrapage ; `none` n'en a pas. */
    fun backfillStatusLabel(texts: InstructionTexts, i: InstructionDto): String? {
        // Both a null status and "none" produce no label.
        val status = i.backfillStatus?.takeIf { it != "none" } ?: return null
        // The first key found among the two spellings wins.
        return texts.first(
            "backfill_statuses.$status",
            "backfill_status_$status",
        )
    }

    /** Avancement du rattrapage en cours ; `null` sinon. Repli FR si le
     *  dictionnaire ne porte pas de modèle. */
    fun backfillProgress(texts: InstructionTexts, i: InstructionDto): String? {
        // Only the queued and running statuses produce a progress text.
        if (!isBackfillRunning(i)) return null
        val template = texts.first(
            "backfill_progress", "backfill.progress",
        ) ?: Fallback.BACKFILL_PROGRESS
        // Missing counts appear as 0, so the fallback template can show "Rattrapage : 0/0".
        return template
            .replace("{done}", (i.backfillDone ?: 0).toString())
            .replace("{total}", (i.backfillTotal ?: 0).toString())
    }

    /** Le brouillon peut être enregistré : hors rattrapage demandé, ou avec une
     *  date de départ et une estimation. */
    fun backfillReady(d: InstructionDraft, estimate: BackfillEstimateDto?): Boolean =
        d.trigger != TRIGGER_MAIL || d.applyFrom != APPLY_SINCE ||
            (d.applySince != null && estimate != null)

    /** Avertissement quand l'estimation est plafonnée ; `null` sinon. */
    fun cappedText(texts: InstructionTexts, e: BackfillEstimateDto): String? {
        // Only an explicit true counts as capped, and null means not capped. Without a
        // `backfill_capped` template the result is null.
        if (e.capped != true) return null
        return texts.first("backfill_capped")
            ?.replace("{n}", (e.mails ?: 0).toString())
    }

    /** Texte d'estimation du rattrapage : le `message` serveur s'il est présent,
     *  sinon le modèle du dictionnaire avec `{n}`, `{mails}`, `{count}` et
     *  `{cost}`. */
    fun estimateText(texts: InstructionTexts, e: BackfillEstimateDto): String? {
        // A blank server message is ignored in favour of the template.
        e.message?.takeIf { it.isNotBlank() }?.let { return it }
        val template = texts.first("backfill_estimate", "backfill.estimate") ?: return null
        // All three count placeholders get the same mail count, and a missing count shows as 0. An
        // absent cost leaves an empty string, and the trim removes any space left at the ends.
        return template.replace("{n}", (e.mails ?: 0).toString())
            .replace("{mails}", (e.mails ?: 0).toString())
            .replace("{count}", (e.mails ?: 0).toString())
            .replace("{cost}", costText(e.estimatedCost) ?: "")
            .trim()
    }

    /** Coût affichable : un nombre s'affiche à 2 décimales en euros ; une chaîne
     *  numérique est reformatée, une autre chaîne s'affiche telle quelle. */
    fun costText(v: Any?): String? = when (v) {
        null -> null
        is Number -> String.format(Locale.FRENCH, "%.2f €", v.toDouble())
        is String -> {
            val t = v.trim().takeIf { it.isNotEmpty() } ?: return null
            // A numeric string is parsed and formatted again as a Number, so "12.5" shows as
            // "12,50 €" with the French decimal comma. "12,5" does not parse as a Double and is
            // returned unchanged.
            t.toDoubleOrNull()?.let(::costText) ?: t
        }
        else -> null
    }

    /** Lien d'un lancement : `open.url`, sinon `url`, sinon la première
     *  `target.url` non vide des actions. */
    fun runLink(r: InstructionRunDto): String? =
        r.open?.url?.takeIf { it.isNotBlank() }
            ?: r.url?.takeIf { it.isNotBlank() }
            ?: r.actions.orEmpty().firstNotNullOfOrNull { a ->
                ((a["target"] as? Map<*, *>)?.get("url") as? String)?.takeIf { it.isNotBlank() }
            }

    /** Instant ISO UTC (à la seconde) dérivé de la date et de l'heure locales
     *  saisies, lues dans [zone]. Date vide ou illisible → null ; heure vide ou
     *  illisible → minuit. */
    fun sinceUtc(
        date: String?,
        time: String?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String? {
        val datePart = date?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val localDate = runCatching { LocalDate.parse(datePart) }.getOrNull() ?: return null
        // An unreadable time silently becomes midnight. Only an unreadable date makes the whole
        // result null.
        val localTime = time?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: LocalTime.MIDNIGHT
        // Only the given zone determines the offset. In a zone at UTC+1, 09:30 local becomes
        // 08:30:00Z.
        val instant = localDate.atTime(localTime).atZone(zone).toInstant()
        // Truncating to the second drops any fraction from a parsed time, so "09:30:15.5" is sent
        // as 09:30:15.
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))
    }

    // --- Valeurs de repli ---
    /** Repli quand le dictionnaire ne porte pas une clé. */
    object Fallback {
        const val TITLE = "Consignes de Jules"
        const val MINE = "Pour moi"
        const val COMPANY = "Pour toute la société"
        const val NEW = "Nouvelle consigne"
        const val PROMPT = "Que doit faire Jules ?"
        const val REFORMULATE = "Reformuler"
        const val APPROVE = "Approuver"
        const val EDIT = "Modifier"
        const val HISTORY = "Voir l'historique"
        const val MODE_APPLY = "Appliquer"
        const val MODE_REVIEW = "Contrôle"
        const val TRY = "Essayer"
        const val ARCHIVE = "Archiver"
        const val SUSPEND = "Suspendre"
        const val RESUME = "Réactiver"
        const val COMPANY_SECTION = "Consignes de la société"
        const val REPLACES = "Remplace une consigne de la société"
        const val AUTO_SEND = "Envoi automatique des mails"
        const val ALWAYS_NO_DRY_RUN = "S'applique à vos prochaines demandes."
        const val APPLY_NOW = "À partir de maintenant"
        const val APPLY_SINCE = "Retraiter aussi les mails reçus depuis…"
        /**
         * `{done}` and `{total}` are left in place for `backfillProgress` to replace.
         */
        const val BACKFILL_PROGRESS = "Rattrapage : {done}/{total}"
        const val BACKFILL_RUN = "Retraiter les mails"
        const val BACKFILL_CANCEL = "Arrêter"
    }

    // --- Groupes de modules ---

    /** Modules non vides, dans l'ordre du serveur. Les consignes sans uuid ou
     *  archivées sont écartées. */
    fun groups(r: InstructionsListDto?): List<InstructionModuleGroupDto> =
        r?.modules.orEmpty()
            .map { g ->
                g.copy(items = g.items.orEmpty().filter { it.uuid.isNotBlank() && it.status != "archived" })
            }
            .filter { it.items.orEmpty().isNotEmpty() }

    /** « Aucune consigne » seulement si aucun groupe n'est non vide. */
    fun isEmpty(r: InstructionsListDto?): Boolean = groups(r).isEmpty()

    /** Toutes les consignes à plat. */
    fun allItems(r: InstructionsListDto?): List<InstructionDto> =
        groups(r).flatMap { it.items.orEmpty() }

    /**
     * The server label comes first, then the dictionary `modules` entry, and finally the raw
     * module key, so this never returns null.
     */
    fun groupLabel(g: InstructionModuleGroupDto, texts: InstructionTexts): String =
        g.label?.takeIf { it.isNotBlank() }
            ?: texts.label("modules", g.module)
            ?: g.module

    // --- Consignes de la société + remplacements locaux ---

    /** Associe chaque consigne société à la consigne active de l'utilisateur
     *  qui la remplace. */
    fun companyRows(
        company: InstructionsListDto?,
        mine: InstructionsListDto?,
    ): List<CompanyInstructionRow> {
        // Only active personal instructions count as replacements. If two of them override the
        // same company uuid, `toMap` keeps the last one.
        val byGlobal = allItems(mine)
            .filter { it.status == "active" }
            .mapNotNull { i -> i.overrides?.uuid?.let { it to i } }
            .toMap()
        // A company instruction with no active replacement gets a null partner.
        return allItems(company).map { g -> CompanyInstructionRow(g, byGlobal[g.uuid]) }
    }

    // --- Décompte / permissions ---

    /** [InstructionDto.triggerCount], 0 par défaut. */
    fun runCount(i: InstructionDto): Int = i.triggerCount ?: 0

    /** Modifier : `can.update` ET statut non archivé. */
    fun canEdit(i: InstructionDto): Boolean =
        i.can?.update == true && i.status != "archived"

    /** Suspendre : `can.suspend` ET actif. */
    fun canSuspend(i: InstructionDto): Boolean =
        i.can?.suspend == true && i.status == "active"

    /** Réactiver : `can.resume`, à défaut `can.suspend`, ET consigne suspendue. */
    fun canResume(i: InstructionDto): Boolean =
        (i.can?.resume ?: i.can?.suspend) == true && i.isSuspended

    /** Archiver : `can.archive` ET statut non archivé. */
    fun canArchive(i: InstructionDto): Boolean =
        i.can?.archive == true && i.status != "archived"

    /** Ton du badge de statut : tout statut inconnu est traité comme archivé. */
    fun statusTone(status: String?): String = when (status) {
        "active" -> "active"
        "suspended" -> "suspended"
        "proposed" -> "pending"
        else -> "archived"
    }

    // --- Conflit de remplacement ---

    /** Message de conflit construit depuis le modèle `override_warning` et [c] ;
     *  `null` sans modèle. */
    fun overrideWarning(texts: InstructionTexts, c: InstructionConflict): String? =
        texts.find("override_warning")
            ?.replace("{global_title}", c.globalTitle)
            ?.replace("{explanation}", c.explanation)

    // --- Brouillon (vue d'approbation → payload d'enregistrement) ---

    /** Conditions → corps de requête ; `keep_default` seulement s'il est renseigné. */
    fun conditionsBody(c: InstructionConditionsDto?): Map<String, Any?> = linkedMapOf(
        "subject_contains" to clean(c?.subjectContains),
        "from_contains" to clean(c?.fromContains),
        "body_contains" to clean(c?.bodyContains),
        "account_ids" to (c?.accountIds ?: emptyList<Long>()),
        "has_attachment" to c?.hasAttachment,
    ).also { m -> c?.keepDefault?.let { m["keep_default"] = it } }

    /** Trim + filtre des vides. */
    private fun clean(l: List<String>?): List<String> =
        l.orEmpty().map(String::trim).filter(String::isNotEmpty)

    /** L'envoi auto n'a de sens qu'avec une action d'envoi de mail. */
    val MAIL_SEND_ACTIONS = setOf("compose_mail", "draft_mail_reply")

    /**
     * When no mail-sending action is allowed, `draftBody` sends `auto_send` as false whatever the
     * draft holds.
     */
    fun canAutoSend(d: InstructionDraft): Boolean =
        d.allowedActions.any { it in MAIL_SEND_ACTIONS }

    /** Termes saisis séparés par virgule, point-virgule ou retour à la ligne. */
    fun splitTerms(s: String): List<String> =
        s.split(',', '\n', ';').map(String::trim).filter(String::isNotEmpty)

    /**
     * Joining with ", " normalises the separators, so "a;b\nc" split and joined back gives "a, b,
     * c".
     */
    fun joinTerms(l: List<String>?): String = l.orEmpty().joinToString(", ")

    /** Corps d'enregistrement d'un brouillon : textes trimés, conditions pour une
     *  consigne mail seulement, envoi auto seulement avec une action d'envoi ;
     *  `apply_since` et `backfill_mode` ne partent qu'avec `apply_from = since`. */
    fun draftBody(d: InstructionDraft): Map<String, Any?> = linkedMapOf(
        "scope" to d.scope,
        "module" to d.module,
        "trigger" to d.trigger,
        "conditions" to if (d.trigger == TRIGGER_MAIL) conditionsBody(d.conditions) else null,
        "title" to d.title.trim(),
        "instruction" to d.instruction.trim(),
        "allowed_actions" to d.allowedActions,
        "auto_send" to (d.autoSend && canAutoSend(d)),
    ).apply {
        // Non-mail drafts omit every apply field. Mail drafts always send `apply_from`.
        if (d.trigger == TRIGGER_MAIL) {
            // If `apply_from` is `since` but the date is blank, the request still falls back to
            // `now` and sends no `apply_since` or `backfill_mode`.
            val since = d.applySince?.takeIf(String::isNotBlank)
                ?.takeIf { d.applyFrom == APPLY_SINCE }
            put("apply_from", if (since != null) APPLY_SINCE else APPLY_NOW)
            if (since != null) {
                put("apply_since", since)
                put("backfill_mode", d.backfillMode)
            }
        }
    }

    /** Au moins un critère mail (sujet, expéditeur, corps ou compte), sinon la
     *  consigne ne se déclencherait jamais. */
    fun hasMailCriterion(c: InstructionConditionsDto?): Boolean =
        clean(c?.subjectContains).isNotEmpty() ||
            clean(c?.fromContains).isNotEmpty() ||
            clean(c?.bodyContains).isNotEmpty() ||
            (c?.accountIds.orEmpty()).isNotEmpty()

    /**
     * A title and an instruction are always required. A mail trigger also needs at least one
     * criterion, and the backfill date is not checked here.
     */
    fun canApprove(d: InstructionDraft): Boolean =
        d.title.isNotBlank() && d.instruction.isNotBlank() &&
            (d.trigger != TRIGGER_MAIL || hasMailCriterion(d.conditions))

    /** « Essayer » n'est proposé que pour une consigne mail avec un critère. */
    fun canDryRun(d: InstructionDraft): Boolean =
        d.trigger == TRIGGER_MAIL && hasMailCriterion(d.conditions)

    /** Consigne enregistrée → brouillon éditable. */
    fun draftFrom(i: InstructionDto): InstructionDraft {
        // The names and the labels both come from this one list. Only actions that carry a label
        // appear in `actionLabels`.
        val all = i.allowedActions.orEmpty()
        return InstructionDraft(
            scope = i.scope ?: SCOPE_MINE,
            module = i.module ?: "general",
            trigger = i.trigger ?: TRIGGER_ALWAYS,
            conditions = i.conditions,
            title = i.title ?: "",
            instruction = i.instruction ?: "",
            allowedActions = all.map(InstructionActionDto::name).filter(String::isNotBlank),
            autoSend = i.autoSend == true,
            actionLabels = all.mapNotNull { a -> a.label?.let { a.name to it } }.toMap(),
        )
    }

    /** Réponse de brouillon : `draft` s'il est présent, sinon l'objet lui-même ;
     *  un conflit n'est retenu qu'avec un titre ou une explication non vide. */
    fun draftResult(data: Map<String, Any?>): InstructionDraftResult {
        // When `draft` is missing, the whole response is read as draft fields. `conflict` and
        // `problems` are still read from the top level in both cases.
        val d = data["draft"] as? Map<*, *> ?: data
        val c = data["conflict"] as? Map<*, *>
        return InstructionDraftResult(
            draft = draftOf(d as Map<String, Any?>),
            conflict = c?.let {
                val title = it["global_title"] as? String
                val explanation = it["explanation"] as? String
                // One non-blank field is enough to keep the conflict. The missing field becomes an
                // empty string.
                if (title.isNullOrBlank() && explanation.isNullOrBlank()) null else InstructionConflict(
                    globalUuid = it["global_uuid"] as? String,
                    globalTitle = title ?: "",
                    explanation = explanation ?: "",
                )
            },
            problems = (data["problems"] as? List<*>).orEmpty()
                .mapNotNull { (it as? String)?.takeIf(String::isNotBlank) },
        )
    }

    /** Champs de brouillon → [InstructionDraft], avec les libellés des actions. */
    fun draftOf(m: Map<String, Any?>): InstructionDraft = InstructionDraft(
        scope = m["scope"] as? String ?: SCOPE_MINE,
        module = (m["module"] as? String).orEmpty().ifBlank { "general" },
        trigger = (m["trigger"] as? String).orEmpty().ifBlank { TRIGGER_ALWAYS },
        conditions = conditionsOf(m["conditions"]),
        title = m["title"] as? String ?: "",
        instruction = m["instruction"] as? String ?: "",
        allowedActions = actionNames(m["allowed_actions"]),
        autoSend = m["auto_send"] == true,
        actionLabels = actionLabels(m["allowed_actions"]),
    )

    // --- Extraction tolérante ---

    private fun conditionsOf(raw: Any?): InstructionConditionsDto? {
        // A value that is not a map, such as a list or a string, yields null conditions.
        val m = raw as? Map<*, *> ?: return null
        return ApiClient.moshi.adapter(InstructionConditionsDto::class.java)
            .fromJsonValue(m)
    }

    /** `allowed_actions` : liste de noms ou d'objets `{name, label?}` ; les noms
     *  vides sont écartés. */
    fun actionNames(raw: Any?): List<String> =
        (raw as? List<*>).orEmpty().mapNotNull { a ->
            when (a) {
                is String -> a
                is Map<*, *> -> a["name"] as? String
                else -> null
            }?.takeIf(String::isNotBlank)
        }

    /** Libellés des actions (`allowed_actions[].label`), indexés par nom. */
    fun actionLabels(raw: Any?): Map<String, String> =
        (raw as? List<*>).orEmpty().mapNotNull { a ->
            val m = a as? Map<*, *> ?: return@mapNotNull null
            // Entries without a string name are dropped. If a name repeats, the last label wins in
            // `toMap`.
            val name = m["name"] as? String ?: return@mapNotNull null
            // Entries without a label are dropped, so this map can hold fewer names than
            // `actionNames` returns.
            val label = m["label"] as? String ?: return@mapNotNull null
            name to label
        }.toMap()

    // --- Action « Essayer » ---

    /** Résumé d'un dry-run (`matched` / `scanned`) via le modèle
     *  `dry_run_summary` ; `null` si un chiffre manque ou si rien n'a été
     *  parcouru. */
    fun dryRunSummary(texts: InstructionTexts, r: DryRunResultDto): String? {
        val matched = r.matched ?: return null
        val scanned = r.scanned ?: return null
        // A scan of zero mails gives no summary, which avoids showing 0 out of 0. Zero matches out
        // of a positive scan is still summarised.
        if (scanned == 0) return null
        return texts.find("dry_run_summary")
            ?.replace("{matched}", matched.toString())
            ?.replace("{scanned}", scanned.toString())
    }

    /** Dernier lancement : le modèle reçoit date ET nombre ; sans date, le
     *  texte « jamais déclenchée ». */
    fun lastRunText(
        texts: InstructionTexts,
        i: InstructionDto,
        formatDate: (String) -> String,
    ): String? {
        // A blank date is treated the same as a missing one, so the text reads as never triggered.
        val at = i.lastTriggeredAt?.takeIf(String::isNotBlank)
        // The count comes from `runCount`, so it is 0 when the server omits it.
        return if (at != null) {
            texts.find("last_triggered")
                ?.replace("{date}", formatDate(at))
                ?.replace("{count}", runCount(i).toString())
        } else {
            texts.find("never_triggered")
        }
    }

    /**
     * Réponse d'enregistrement : l'objet `instruction` s'il est présent, sinon
     * la réponse elle-même ; une consigne vide si elle est illisible. Le
     * `warning` n'est gardé que non vide.
     */
    fun saved(data: Map<String, Any?>): InstructionSaved {
        // Without an `instruction` object, the top-level response is read as the instruction. A
        // null result from the adapter becomes a default `InstructionDto()`.
        val instructionMap = (data["instruction"] as? Map<*, *>) ?: data
        return InstructionSaved(
            ApiClient.moshi.adapter(InstructionDto::class.java)
                .fromJsonValue(instructionMap) ?: InstructionDto(),
            (data["warning"] as? String)?.takeIf(String::isNotBlank),
        )
    }

    // --- Erreurs ---

    /** Route absente côté serveur. */
    fun isUnsupported(e: Throwable): Boolean =
        e is ApiException && e.isRouteMissing
}
