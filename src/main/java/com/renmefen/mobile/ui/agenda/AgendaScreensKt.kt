package com.renmefen.mobile.ui.agenda

import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.ui.components.CanRule
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val timeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
internal val dayFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
private val dayShortFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH)
private val hmFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

/** Droit can['agenda.<action>'] (capability-gated). */
fun AuthStore.agendaAllowed(rights: Map<String, Boolean>?, key: String): Boolean =
    hasCapability("agenda.events.write") && CanRule.resolve(rights, key, can("agenda.$key"))

/** Date-heure ISO, sinon date seule (AAAA-MM-JJ) au début de la journée locale. */
internal fun parseAt(iso: String?): OffsetDateTime? {
    if (iso == null) return null
    // A full ISO date-time is tried first; otherwise the first ten characters are read as a date
    // at local midnight. Input unreadable either way gives null.
    return runCatching { OffsetDateTime.parse(iso) }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime() }.getOrNull()
}

internal fun localDay(iso: String?): LocalDate? =
    parseAt(iso)?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()

fun agendaTimeRange(start: String?, end: String?, allDay: Boolean?): String {
    // A missing or unparseable start shows "—", whatever the end is.
    val s = parseAt(start)?.atZoneSameInstant(ZoneId.systemDefault()) ?: return "—"
    val e = parseAt(end)?.atZoneSameInstant(ZoneId.systemDefault())
    // Days are compared in the device zone, so an event ending at local midnight counts as
    // multi-day. A missing end is never multi-day.
    val multiDay = e != null && e.toLocalDate() != s.toLocalDate()
    return when {
        // multiDay holds only when e is non-null, which the !! relies on here and below.
        allDay == true && multiDay -> "Du ${s.format(dayShortFmt)} au ${e!!.format(dayShortFmt)}"
        allDay == true -> "Toute la journée"
        multiDay -> "${s.format(dayShortFmt)} ${s.format(timeFmt)} → ${e!!.format(dayShortFmt)} ${e.format(timeFmt)}"
        e != null -> "${s.format(timeFmt)} – ${e.format(timeFmt)}"
        else -> s.format(timeFmt)
    }
}

/**
 * A KrmEnums label wins over these built-in French labels.
 */
fun eventStatusLabel(s: String?): String? = KrmEnums.label("event_status", s) ?: when (s) {
    null, "" -> null
    "scheduled" -> "Planifié"
    "confirmed" -> "Confirmé"
    "done" -> "Terminé"
    "cancelled" -> "Annulé"
    "tentative" -> "Provisoire"
    else -> s.replaceFirstChar { it.uppercase() }
}

/**
 * Unknown statuses pass through unchanged, and null becomes "".
 */
internal fun eventStatusKey(s: String?): String = when (s) {
    "scheduled" -> "scheduled"; "confirmed" -> "approved"; "done" -> "completed"
    "cancelled" -> "cancelled"; "tentative" -> "pending"; else -> s ?: ""
}

internal fun visibilityLabel(v: String?): String? = when (v) {
    // Public, team and blank visibility show no label.
    null -> null; "private" -> "Privé"; "confidential" -> "Confidentiel"; "public", "team", "" -> null
    else -> v.replaceFirstChar { it.uppercase() }
}

internal fun attendeeStatusLabel(s: String?): String? = when (s) {
    null, "" -> null; "accepted" -> "Accepté"; "declined" -> "Décliné"; "tentative" -> "Peut-être"
    "needs_action", "pending" -> "En attente"; else -> s.replaceFirstChar { it.uppercase() }
}

/**
 * A colour string parseColor rejects returns the fallback rather than throwing.
 */
internal fun hex(c: String?, fallback: Color): Color = runCatching { Color(android.graphics.Color.parseColor(c)) }.getOrDefault(fallback)
