package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.KrmEnums
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal const val MOBILE_INSPECTIONS_DISABLED = "MOBILE_INSPECTIONS_DISABLED"

/** Types d'attribut pour lesquels l'utilisateur peut cocher *plusieurs* options. */
internal val MULTI_ATTR_TYPES = setOf("multi_select", "multiselect", "multiple", "checkboxes", "checkbox_list", "tags")

private val dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)
private val dateTimeFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

/** Statut par défaut lors de la création d'une intervention. */
internal fun MaintInterventionDefaultsDto?.initialStatus(): String =
    this?.status?.trim()?.takeIf { it.isNotBlank() } ?: "completed"

/** Options de statut d'intervention : les paramétrées, plus le statut courant si hors-liste. */
internal fun maintInterventionStatusOptions(current: String?, base: List<Pair<String, String>>): List<Pair<String, String>> {
    // A blank current status leaves the list unchanged. A status missing from base is appended so
    // the current value stays selectable, labelled from KrmEnums or shown as the raw code.
    val c = current?.trim()?.takeIf { it.isNotBlank() } ?: return base
    if (base.any { it.first == c }) return base
    return base + (c to (KrmEnums.label("intervention_status", c) ?: c))
}

/** Ajout automatique de l'élément parent à la nouvelle intervention (paramétrable). */
internal val MaintInterventionDefaultsDto?.addsAutoLine: Boolean
    get() = this?.autoLine == true

/** Corps de requête. [date] = `intervention_date`. */
internal fun maintInterventionCreateBody(
    date: String,
    status: String,
    description: String,
    location: String,
    elementUuids: List<String>,
    /** Clés modifiables ; les autres sont retirées du corps. */
    editable: (String) -> Boolean = { true },
): Map<String, Any> = buildMap {
    put("intervention_date", date.trim())
    put("status", status)
    if (description.isNotBlank()) put("description", description.trim())
    if (location.isNotBlank()) put("location", location.trim())
    if (elementUuids.isNotEmpty()) put("placed_element_uuids", elementUuids)
}.filterKeys { editable(it) }

// --- Valeurs multi-sélection (attributes_personnalisés) ---------------------------------------
// Une valeur multi est stockée sous la forme "[c1,c2]" et décodée ici en liste de codes.
// Une valeur scalaire simple est conservée à l'identique.

internal fun attrCodes(value: String?): List<String> {
    val v = value?.trim().orEmpty()
    if (v.isEmpty()) return emptyList()
    return if (v.startsWith("[") && v.endsWith("]")) {
        v.removePrefix("[").removeSuffix("]")
            .split(',')
            .map { it.trim().trim('"').replace("\\/", "/") }
            .filter { it.isNotEmpty() }
    } else {
        listOf(v) // scalaire unique — inchangé
    }
}

/**
 * Delta: for each non-image attribute whose WORKING value was changed, record code→workingValue.
 * Multi-select is compared as a SET (order/format-insensitive) so e.g. "[a,b]" equals the stored
 * "[b,a]"; single/text compare raw. Changed values are returned as-is — "[a,b]" for multi, the raw
 * code otherwise.
 */
internal fun attrChanges(groups: List<ElementAttrGroupDto>?, edits: Map<String, String>): Map<String, String> {
    val out = mutableMapOf<String, String>()
    for (g in groups.orEmpty()) for (a in g.attributes.orEmpty()) {
        if (a.isImage) continue
        // An attribute with no entry in edits is treated as untouched and never appears in the
        // delta.
        val working = edits[a.code] ?: continue
        val original = a.value ?: ""
        val unchanged = when {
            // Values are compared as code sets when the attribute is multi or the edit looks like
            // a list, so order, duplicates and quoting are ignored. For example, "[\"a\",\"b\"]"
            // matches a stored "[b,a]".
            a.isMulti || working.trim().startsWith("[") -> attrCodes(working).toSet() == attrCodes(original).toSet()
            else -> working == original
        }
        if (!unchanged) out[a.code] = working
    }
    return out
}

/** Sérialise des codes en "[a,b]" (valeur sélectionnée d'un attribut multi). */
internal fun attrCodesJson(codes: Collection<String>): String =
    // escape so a code containing '"' or '\' can't break the serialized value
    codes.joinToString(",", "[", "]") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" }

/** «2026-06-08» → «08/06/2026». Laisse tel quel si non parsable. */
internal fun fmtDate(iso: String?): String? {
    if (iso == null) return null
    // Only the first 10 characters are parsed, so "2026-06-08T08:00:00Z" gives "08/06/2026".
    // Shorter or unparseable input comes back unchanged rather than null.
    return if (iso.length >= 10) runCatching { LocalDate.parse(iso.take(10)).format(dateFmt) }.getOrNull() ?: iso else iso
}

/** «2026-06-08T08:00:00» → «08/06/2026 08:00». Laisse tel quel si non parsable. */
internal fun fmtDateTime(iso: String?): String? {
    if (iso == null) return null
    return runCatching {
        // A space separator is accepted, and any zone or fraction is cut off. For example,
        // "2026-06-08 08:00:00+02:00" is read as "2026-06-08T08:00:00". A date-only string fails
        // here and falls back to fmtDate.
        LocalDateTime.parse(iso.take(19).replace(' ', 'T')).format(dateTimeFmt)
    }.getOrNull() ?: fmtDate(iso)
}

/** Combine deux dates en plage : «08/06/2026 → 01/07/2026», ou un seul côté, ou null. */
internal fun fmtPeriod(start: String?, end: String?): String? {
    val s = fmtDate(start)
    val e = fmtDate(end)
    return when {
        s != null && e != null -> "$s → $e"
        s != null -> "Depuis le $s"
        e != null -> "Jusqu'au $e"
        else -> null
    }
}

/** «12.0» → «12», «12.5» → «12,5». */
internal fun fmtNum(v: Double): String =
    if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString()
    else String.format(Locale.FRANCE, "%.2f", v).trimEnd('0').trimEnd(',')

internal fun contractModeLabel(mode: String?): String? = when (mode) {
    // An unknown mode only gets its first letter capitalised, so "hybrid" becomes "Hybrid".
    null, "" -> null
    "preventive" -> "Préventif"
    "full" -> "Complet"
    "mixed" -> "Mixte"
    "curative" -> "Curatif"
    else -> mode.replaceFirstChar { c -> c.uppercase() }
}

internal fun scheduleStatusLabel(status: String?): String {
    // Null or blank yields an empty string rather than null, unlike the other label helpers.
    if (status.isNullOrBlank()) return ""
    val fallback = when (status) {
        "pending" -> "À faire"
        "scheduled" -> "Planifiée"
        "in_progress" -> "En cours"
        "completed" -> "Terminée"
        "overdue" -> "En retard"
        "cancelled" -> "Annulée"
        else -> null
    }
    // A configured enum label takes precedence, and the French fallback is used only when none is
    // configured.
    return KrmEnums.labelOr("inspection_schedule_status", status, fallback)
}

// ── Asset/element detail dashboard KPI enum → user-facing FR mappers (shared,
//    null-safe; unknown codes pass through). ──

/** Periodicity code → FR ("monthly"→"Mensuelle"). null/blank → null. */
internal fun frequencyLabel(f: String?): String? = when (f?.trim()?.lowercase()) {
    // Matching is trimmed and case-insensitive, but unknown values are returned exactly as given.
    null, "" -> null
    "weekly" -> "Hebdomadaire"
    "monthly" -> "Mensuelle"
    "bimonthly", "bi_monthly" -> "Bimestrielle"
    "quarterly" -> "Trimestrielle"
    "semiannual", "semi_annual", "biannual", "half_yearly" -> "Semestrielle"
    "annual", "yearly" -> "Annuelle"
    "biennial" -> "Biennale"
    else -> f
}

/** Element status code → FR ("active"→"En service", "out_of_service"→"Hors service"). */
internal fun elementStatusLabel(s: String?): String? = when (s?.trim()?.lowercase()) {
    null, "" -> null
    "active" -> "En service"
    "inactive" -> "Inactif"
    "maintenance", "in_maintenance" -> "En maintenance"
    "out_of_service", "broken" -> "Hors service"
    "decommissioned", "removed" -> "Retiré"
    else -> s!!.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Inspection display state → FR. The configured enum label wins; otherwise known codes are
 *  mapped and unknown codes pass through capitalised. */
internal fun inspectionStateLabel(s: String?): String? =
    KrmEnums.label("inspection_result_status", s?.trim()?.lowercase())
        ?: when (s?.trim()?.lowercase()) {
            null, "" -> null
            "compliant", "up_to_date", "ok", "conform" -> "Conforme"
            "non_compliant", "non_conform" -> "Non conforme"
            "overdue", "late" -> "En retard"
            "pending", "due", "to_inspect" -> "À contrôler"
            "never", "never_inspected" -> "Jamais contrôlé"
            else -> s!!.replace('_', ' ').replaceFirstChar { it.uppercase() }
        }

/** Parse a French `dd/MM/yyyy` date strictly; true only when strictly before today.
 *  Null or unparseable → false. */
internal fun isPastFrDate(s: String?): Boolean =
    s != null && runCatching { LocalDate.parse(s, dateFmt).isBefore(LocalDate.now()) }.getOrDefault(false)

internal fun checkpointTypeLabel(type: String?): String? = when (type) {
    null, "" -> null
    "conform" -> "Conforme / non conforme"
    "yes_no" -> "Oui / Non"
    "value" -> "Valeur mesurée"
    "rating" -> "Note sur 5"
    "photo" -> "Photo"
    "text" -> "Texte"
    else -> type
}
