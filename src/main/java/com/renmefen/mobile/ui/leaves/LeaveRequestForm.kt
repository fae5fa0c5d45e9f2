package com.renmefen.mobile.ui.leaves

import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Logique pure de la demande de congé : le schéma serveur, s'il est disponible, est appliqué
 * par-dessus l'UI existante ; sans schéma, l'app retombe sur ses règles locales.
 */
object LeaveRequestForm {

    /** Longueur max du motif quand le schéma ne la fournit pas. */
    const val REASON_MAX = 500

    /** Code du formulaire. */
    const val FORM = "leave_request"

    /** Capability du schéma serveur. */
    const val CAPABILITY = "forms.schema.leave_request"

    /** Libellé de champ normé (astérisque si requis). Schéma optionnel → repli sur le libellé d'origine. */
    fun label(schema: ServerFormSchema?, key: String, fallback: String, required: Boolean): String {
        val base = schema?.label(key, fallback) ?: fallback
        // With a schema, the required argument is ignored: a key is required only if the schema
        // has it and marks it required.
        val isReq = if (schema == null) required else schema.has(key) && schema.isRequired(key)
        return base + if (isReq) " *" else ""
    }

    /** Longueur max du motif (`maxLength` du schéma si présent). */
    fun reasonMax(schema: ServerFormSchema?): Int = schema?.maxLength("reason") ?: REASON_MAX

    /** Libellé du motif : « Motif (facultatif) » si non requis, « Motif * » si requis. */
    fun reasonLabel(schema: ServerFormSchema?): String {
        val required = schema != null && schema.has("reason") && schema.isRequired("reason")
        // Passing false only matters without a schema, where the reason is then always optional;
        // with a schema, label adds the asterisk itself.
        return label(schema, "reason", "Motif", required = false) + if (required) "" else " (facultatif)"
    }

    /** Champ éditable ? Schéma absent → tout autorisé (ne bloque jamais la saisie). */
    fun editable(schema: ServerFormSchema?, key: String): Boolean = schema?.isEditable(key) ?: true

    /** Le formulaire permet-il la soumission ? Schéma absent → oui. */
    fun canSubmit(schema: ServerFormSchema?): Boolean = schema?.canSubmit ?: true

    /**
     * Type de congé présélectionné : la valeur par défaut du schéma, à condition qu'elle figure dans
     * la liste des types reçus (sinon null).
     */
    fun defaultType(schema: ServerFormSchema?, typeIds: List<Long>): Long? =
        schema?.default("leave_type_id")?.toLongOrNull()?.takeIf { it in typeIds }

    /** Date par défaut (YYYY-MM-DD) d'un champ date du schéma, tronquée à la date ; vide sinon. */
    fun defaultDate(schema: ServerFormSchema?, key: String): String =
        schema?.default(key)?.take(10)?.takeIf { it.length == 10 } ?: ""

    /**
     * Corps de création : un champ n'est envoyé que s'il est autorisé par le schéma ; le motif,
     * rogné, seulement s'il n'est pas vide. Sans schéma, tout est envoyé.
     */
    fun body(schema: ServerFormSchema?, typeId: Long?, start: String, end: String, reason: String): LeaveCreateBody = LeaveCreateBody(
        leaveTypeId = typeId?.takeIf { editable(schema, "leave_type_id") },
        startDate = start.takeIf { editable(schema, "start_date") },
        endDate = end.takeIf { editable(schema, "end_date") },
        reason = reason.trim().takeIf { it.isNotBlank() }?.takeIf { editable(schema, "reason") },
    )

    /** Clés backend + valeurs scalaires du corps (pour un envoi multipart). */
    fun fields(b: LeaveCreateBody): Map<String, String> = buildMap {
        // Null values are skipped, so fields that body() dropped for the schema are also left out
        // of the multipart request.
        b.leaveTypeId?.let { put("leave_type_id", it.toString()) }
        b.startDate?.let { put("start_date", it) }
        b.endDate?.let { put("end_date", it) }
        b.reason?.let { put("reason", it) }
    }

    /**
     * Date de début minimale (YYYY-MM-DD) : `min_start_date` du schéma, sinon `today`,
     * sinon la date locale.
     */
    fun minStart(schema: ServerFormSchema?, today: String?): String =
        schema?.settingString("min_start_date")?.takeIf { it.length == 10 }
            ?: today?.takeIf { it.length == 10 }
            ?: LocalDate.now().toString()

    /**
     * Jours ouvrés indicatifs entre deux dates (lun–ven, bornes incluses, min 0,5) ; null si l'une
     * des dates est invalide ou si la fin précède le début.
     */
    fun workingDays(start: String, end: String): Double? {
        // Only ISO YYYY-MM-DD parses; any other format yields null instead of an exception.
        val s = runCatching { LocalDate.parse(start) }.getOrNull() ?: return null
        val e = runCatching { LocalDate.parse(end) }.getOrNull() ?: return null
        if (e.isBefore(s)) return null
        var days = 0
        var d = s
        // Both bounds are included, so a single weekday gives 1.
        while (!d.isAfter(e)) {
            if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) days++
            d = d.plusDays(1)
        }
        // A weekend-only range counts 0 days but returns 0.5. For example, Saturday to Sunday
        // gives 0.5, and Friday to the next Monday gives 2.0.
        return maxOf(0.5, days.toDouble())
    }

    /**
     * Erreurs par champ : validation du schéma s'il est présent, sinon contrôles locaux ; les
     * règles calendaires s'appliquent dans tous les cas.
     */
    fun issues(
        schema: ServerFormSchema?,
        typeId: Long?,
        start: String,
        end: String,
        reason: String,
        minStart: String,
    ): Map<String, String> {
        // Insertion order is kept so errors come out in field order, and the calendar rules below
        // cannot reorder them.
        val out = LinkedHashMap<String, String>()
        // The schema is used only if it has leave_type_id. A schema without that key falls back to
        // the local checks below.
        if (schema != null && schema.has("leave_type_id")) {
            out += schema.validate(
                mapOf(
                    "leave_type_id" to typeId?.toString(),
                    "start_date" to start,
                    "end_date" to end,
                    "reason" to reason,
                ),
            )
        } else {
            // Sans schéma : motif borné par la constante locale.
            if (typeId == null) out["leave_type_id"] = "Choisissez un type de congé."
            if (start.isBlank()) out["start_date"] = "Indiquez la date de début."
            if (end.isBlank()) out["end_date"] = "Indiquez la date de fin."
            // The reason is trimmed before measuring, the same way body() trims it before sending.
            if (reason.trim().length > REASON_MAX) out["reason"] = "Motif : $REASON_MAX caractères maximum."
        }
        // Règles calendaires toujours appliquées, sans écraser une erreur déjà présente.
        if (start.isNotBlank() && start < minStart) out.putIfAbsent("start_date", "La date de début ne peut pas être dans le passé.")
        // String comparison matches date order only for zero-padded YYYY-MM-DD values. An end date
        // equal to the start date is accepted. putIfAbsent keeps any earlier message for the
        // field.
        if (start.isNotBlank() && end.isNotBlank() && end < start) out.putIfAbsent("end_date", "La date de fin doit être postérieure ou égale à la date de début.")
        return out
    }
}
