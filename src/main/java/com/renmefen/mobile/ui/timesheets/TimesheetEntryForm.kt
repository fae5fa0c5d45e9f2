package com.renmefen.mobile.ui.timesheets

import com.renmefen.mobile.ui.forms.ServerFormSchema

/**
 * Timesheets — saisie d'une entrée pilotée par le schéma serveur.
 *
 * À défaut de schéma (`null`), repli sur les libellés d'origine et sur une
 * validation locale.
 *
 * Les règles requises dépendent du type d'entrée (`entry_type`), transmis au
 * schéma comme contexte.
 *
 * Reste codé localement : durées `min/max` de repli, durée par défaut de repli
 * (7h), bornage `min..max` par `coerceIn`, défaut « Facturable » à vrai.
 */
object TimesheetEntryForm {

    /** Nom de schéma. */
    const val FORM = "timesheet_entry"

    /** Capability gate. */
    const val CAPABILITY = "forms.schema.timesheet_entry"

    /** Repli de la durée par défaut quand aucune ne vient du serveur. */
    const val FALLBACK_DEFAULT_HOURS = 7.0

    /**
     * Durée minimale / maximale : `hours.min/max` du schéma PUIS
     * `rules.min_hours/max_hours`, PUIS repli (0.25 ; 24).
     */
    fun minHours(form: ServerFormSchema?, options: TsOptions): Double =
        form?.field("hours")?.min ?: options.rules?.minHours ?: 0.25

    fun maxHours(form: ServerFormSchema?, options: TsOptions): Double =
        form?.field("hours")?.max ?: options.rules?.maxHours ?: 24.0

    /** Libellé d'un champ via le schéma (repli = le littéral du site). */
    fun label(form: ServerFormSchema?, key: String, fallback: String): String =
        form?.label(key, fallback) ?: fallback

    /** Libellé + marqueur (*) si requis POUR CE TYPE d'entrée. */
    fun labelWithMark(
        form: ServerFormSchema?, key: String, fallback: String, entryType: String
    ): String = form?.labelWithMark(key, fallback, mapOf("entry_type" to entryType)) ?: fallback

    /**
     * Placeholder de la description : libellé + marqueur (*), suffixé de
     * « (optionnelle) » si elle n'est pas requise pour ce type d'entrée.
     */
    fun descriptionPlaceholder(form: ServerFormSchema?, entryType: String): String {
        // Without a schema this is false, so the placeholder always ends with " (optionnelle)".
        val required = form?.isRequired("description", mapOf("entry_type" to entryType)) == true
        val base = labelWithMark(form, "description", "Description", entryType)
        return base + (if (required) "" else " (optionnelle)")
    }

    /**
     * Durée PAR DÉFAUT du formulaire de création : défaut `hours` du schéma, puis
     * `rules.default_hours`, puis [FALLBACK_DEFAULT_HOURS] ; bornée dans [min,max].
     */
    fun defaultHours(form: ServerFormSchema?, options: TsOptions): Double {
        // A schema default that does not parse as a number is skipped rather than treated as an
        // error, so the rules value and then 7.0 apply.
        val raw = form?.default("hours")?.toDoubleOrNull() ?: options.rules?.defaultHours ?: FALLBACK_DEFAULT_HOURS
        val lo = minHours(form, options)
        val hi = maxHours(form, options)
        // `coerceIn` throws when its lower bound exceeds the upper one, so `maxOf(lo, hi)`
        // collapses the range to `lo` instead. With 0.25..24, a raw value of 30 gives 24; with a
        // min of 2 and a max of 1, the result is 2.
        return raw.coerceIn(lo, maxOf(lo, hi))
    }

    /**
     * Requis (*) : si le champ existe dans le schéma, le serveur décide pour ce
     * type d'entrée ; sinon `project_id`/`affaire_id` requis selon le type.
     */
    fun requires(form: ServerFormSchema?, key: String, entryType: String): Boolean =
        if (form != null && form.has(key)) {
            // Only fields present in the schema defer to it; an absent field still follows the
            // local project/affaire rule.
            form.isRequired(key, mapOf("entry_type" to entryType))
        } else {
            (key == "project_id" && entryType == "project") ||
                (key == "affaire_id" && entryType == "affaire")
        }

    /** Vrai sauf si le défaut `is_billable` du schéma vaut autre chose que `true`/`1`. */
    fun defaultBillable(form: ServerFormSchema?): Boolean =
        form?.default("is_billable").let { it == null || it == "true" || it == "1" }

    /**
     * Type d'entrée à présélectionner : « affaire » si [presetAffaire] et ce type
     * existe ; sinon le défaut `entry_type` du schéma s'il figure parmi les types ;
     * sinon le premier type, ou « project » si aucun.
     */
    fun defaultType(form: ServerFormSchema?, options: TsOptions, presetAffaire: Boolean): String {
        val codes = options.entryTypes.map { it.code }
        // The affaire preset wins over the schema default, but only when the options offer that
        // type.
        if (presetAffaire && codes.contains("affaire")) return "affaire"
        return form?.default("entry_type")?.takeIf { codes.contains(it) }
            ?: codes.firstOrNull()
            ?: "project"
    }

    /** Éditable côté VALEUR (sinon champ en lecture). */
    fun editable(form: ServerFormSchema?, key: String): Boolean = form?.isEditable(key) ?: true

    /** Faux si le schéma interdit la soumission (`can_submit:false`). */
    fun canSubmit(form: ServerFormSchema?): Boolean = form?.canSubmit ?: true

    /**
     * Corps d'écriture. Sans schéma → entrée telle quelle. AVEC schéma, un champ
     * NON éditable est omis du corps (null) ; date, heures et type reprennent
     * alors la valeur de [original] s'il existe.
     */
    fun body(form: ServerFormSchema?, input: TsEntryInput, original: TsEntryInput? = null): TsEntryInput {
        if (form == null) return input
        val f = form
        // Date, hours and type are never nulled. A locked one keeps the original value, or the
        // input value when there is no original. Every other locked field is sent as null.
        return input.copy(
            date = if (f.isEditable("date")) input.date else original?.date ?: input.date,
            hours = if (f.isEditable("hours")) input.hours else original?.hours ?: input.hours,
            entryType = if (f.isEditable("entry_type")) input.entryType else original?.entryType ?: input.entryType,
            projectId = if (f.isEditable("project_id")) input.projectId else null,
            taskId = if (f.isEditable("task_id")) input.taskId else null,
            affaireId = if (f.isEditable("affaire_id")) input.affaireId else null,
            affaireMoCategoryId = if (f.isEditable("affaire_mo_category_id")) input.affaireMoCategoryId else null,
            description = if (f.isEditable("description")) input.description else null,
            startTime = if (f.isEditable("start_time")) input.startTime else null,
            endTime = if (f.isEditable("end_time")) input.endTime else null,
            isBillable = if (f.isEditable("is_billable")) input.isBillable else null,
        )
    }

    /** `clip("description")` : borne la description via le schéma. */
    fun clipDescription(form: ServerFormSchema?, old: String, new: String): String =
        form?.clip("description", old, new) ?: new

    /** Erreurs sur soumission : validation du schéma, sinon validation locale. */
    fun issues(
        form: ServerFormSchema?,
        options: TsOptions,
        input: TsEntryInput,
        original: TsEntryInput? = null,
    ): Map<String, String> {
        // With a schema, its validation fully replaces the local checks below. The original is
        // projected the same way, so both maps share the same keys.
        if (form != null) return form.validate(values(input), original?.let { values(it) })
        // Repli local : mêmes bornes que minHours/maxHours (rules → défauts).
        val local = mutableMapOf<String, String>()
        if (input.hours < minHours(null, options))
            local["hours"] = "Heures : ${minHours(null, options)} minimum."
        // When the minimum exceeds the maximum, both checks can fire, and this message then
        // replaces the minimum one under the same key.
        if (input.hours > maxHours(null, options))
            local["hours"] = "Heures : ${maxHours(null, options)} maximum."
        // These are the same required rules as the fallback branch of `requires`.
        if (input.entryType == "project" && input.projectId == null)
            local["project_id"] = "Projet : champ obligatoire."
        if (input.entryType == "affaire" && input.affaireId == null)
            local["affaire_id"] = "Affaire : champ obligatoire."
        return local
    }

    /** Projection des champs de l'entrée pour la validation. */
    fun values(i: TsEntryInput): Map<String, Any?> = linkedMapOf(
        "date" to i.date, "hours" to i.hours, "entry_type" to i.entryType,
        "project_id" to i.projectId, "task_id" to i.taskId,
        "affaire_id" to i.affaireId, "affaire_mo_category_id" to i.affaireMoCategoryId,
        "description" to i.description, "start_time" to i.startTime, "end_time" to i.endTime,
    )
}
