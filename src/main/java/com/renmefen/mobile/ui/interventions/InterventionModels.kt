/*
 * Turns server codes, date strings and amounts into French display text for interventions. Status
 * and priority labels are looked up through KrmEnums, with a built-in French table passed as the
 * fallback. Date-time formatting falls back to date-only formatting, which in turn falls back to
 * the raw input.
 */
package com.renmefen.mobile.ui.interventions

import com.renmefen.mobile.data.KrmEnums
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Both formatters are shared across calls and produce day-first French output.
 */
private val interventionDateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)
private val interventionDateTimeFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.FRANCE)

/** Libellé FR du statut d'une intervention (codes domaine côté serveur). */
fun interventionStatusLabel(s: String?): String {
    return KrmEnums.labelOr(
        domain = "intervention_status",
        key = s,
        fallback = when (s) {
            "draft" -> "Brouillon"
            "scheduled" -> "Planifiée"
            "in_progress" -> "En cours"
            "completed" -> "Terminée"
            "validated" -> "Validée"
            "cancelled" -> "Annulée"
            else -> null
        },
    )
}

/** Libellé FR de la priorité (codes domaine). */
fun interventionPriorityLabel(p: String?): String {
    // A null priority is treated as "medium" for both the lookup key and the fallback, so null
    // ends up as "Moyenne" when no domain label exists.
    return KrmEnums.labelOr(
        domain = "intervention_priority",
        key = p ?: "medium",
        fallback = when (p ?: "medium") {
            "low" -> "Basse"
            "medium" -> "Moyenne"
            "high" -> "Haute"
            "critical" -> "Critique"
            else -> null
        },
    )
}

/** "AAAA-MM-JJ" → "JJ/MM/AAAA" ; repli sur la valeur brute si non parsable. */
fun interventionFmtDate(iso: String?): String {
    // Null becomes "—". Empty strings, and strings shorter than the 10-character date prefix, are
    // returned unchanged.
    if (iso.isNullOrEmpty() || iso.length < 10) return iso ?: "—"
    return runCatching {
        // Only the first 10 characters are parsed, so any time or zone suffix is ignored. A parse
        // failure returns the raw input.
        LocalDate.parse(iso.substring(0, 10)).format(interventionDateFmt)
    }.getOrNull() ?: iso
}

/** "AAAA-MM-JJ HH:mm" ou ISO → "JJ/MM/AAAA HH:mm". */
fun interventionFmtDateTime(iso: String?): String {
    if (iso == null) return "—"
    return runCatching {
        // Keeping 19 characters drops fractional seconds and offsets. Swapping the space for 'T'
        // lets "yyyy-MM-dd HH:mm[:ss]" parse as ISO local date-time.
        val normalized = iso.take(19).replace(' ', 'T')
        // If parsing fails, the input is formatted as a date only.
        LocalDateTime.parse(normalized).format(interventionDateTimeFmt)
    }.getOrNull() ?: interventionFmtDate(iso)
}

/**
 * Null amounts show as zero. The French locale groups thousands with a space and uses a decimal
 * comma, so 1234.5 becomes "1 234,50 €".
 */
fun interventionFmtMoney(v: Double?): String = "%,.2f €".format(Locale.FRANCE, v ?: 0.0)
