/*
 * Backs an event form: a 24-hour picker that writes zero-padded "HH:mm" text, a save routine that
 * checks the form's shared MutableState fields and then creates or updates the event through the
 * repository in a coroutine, and a formatter that shows an event's span in local time. The save
 * routine also writes the error and busy states that the form shows.
 */
package com.renmefen.mobile.ui.affaires

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.WireDates
import com.renmefen.mobile.ui.documents.docFmtDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val DAY_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMMM yyyy")

private val HOUR_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Opens a 24h time picker seeded from [cur] ("HH:mm"), falling back to 09:00 when it can't be parsed. */
internal fun pickTime(context: Context, cur: String, onPicked: (String) -> Unit) {
    // With no colon, substringBefore returns the whole text, so "abc" gives 9 here and 0 for
    // minutes.
    val h = cur.substringBefore(':').toIntOrNull() ?: 9
    val m = cur.substringAfter(':').toIntOrNull() ?: 0
    TimePickerDialog(context, { _, hh, mm ->
        onPicked("%02d:%02d".format(hh, mm))
    }, h, m, true).show()
}

internal fun saveAffaireEvent(repo: AffaireFieldRepository?, store: AuthStore, scope: CoroutineScope, calendarId: MutableState<Long?>, title: MutableState<String>, error: MutableState<String?>, allDay: MutableState<Boolean>, end: MutableState<String>, start: MutableState<String>, zone: ZoneId, date: MutableState<String>, location: MutableState<String>, description: MutableState<String>, ev: AEvent?, uuid: String, onSaved: () -> Unit, busy: MutableState<Boolean>) {
    // Without a repository the call returns silently and sets no error.
    val r = repo ?: return
    val cal = calendarId.value
    when {
        title.value.isBlank() -> error.value = "L'objet est obligatoire."
        cal == null -> error.value = "Choisissez un agenda."
        // Comparing text works only because both times are zero-padded "HH:mm", so "09:30" sorts
        // before "10:00"; equal times are rejected, and all-day events skip this check.
        !allDay.value && end.value.compareTo(start.value) <= 0 -> error.value = "L'heure de fin doit suivre l'heure de début."
        else -> {
            // Whether stamps carry a zone offset depends on this server capability, not on the
            // form.
            val withOffset = store.hasCapability("affaires.agenda.timezone")
            fun stamp(hm: String): String =
                WireDates.eventStamp(date.value, hm, zone, allDay.value, withOffset)
            val body = mapOf(
                "calendar_id" to cal,
                "title" to title.value.trim(),
                "start_at" to stamp(start.value),
                "end_at" to stamp(end.value),
                "all_day" to allDay.value,
                "location" to location.value.trim(),
                "description" to description.value.trim(),
            )
            scope.launch {
                busy.value = true
                error.value = null
                try {
                    val id = ev?.eventId
                    // An existing event whose eventId is null sends no request, but onSaved still
                    // runs.
                    if (ev == null) r.createEvent(uuid, body) else if (id != null) r.updateEvent(uuid, id, body)
                    onSaved()
                } catch (e: Exception) {
                    // A missing server route gets a fixed message; any other failure is worded by
                    // the store.
                    error.value = if (e is ApiException && e.isRouteMissing)
                        "Cette fonction n'est pas encore disponible sur votre serveur KRM."
                    else store.errorText(e)
                }
                // Runs after success or after a caught failure, so the form is always unlocked.
                busy.value = false
            }
        }
    }
}

/** Human, local-time line for one event. Falls back (without crashing) on a bad instant. */
internal fun eventWhen(ev: AEvent, zone: ZoneId?): String {
    // Tries the zone-aware time, then the document formatter, then a dash.
    val s = wallTime(ev.startAt, zone) ?: return docFmtDateTime(ev.startAt) ?: "—"
    if (ev.allDay == true) return "${s.format(DAY_FMT)} · journée"
    val start = "${s.format(DAY_FMT)} ${s.format(HOUR_FMT)}"
    val e = wallTime(ev.endAt, zone) ?: return start
    val sameDay = e.toLocalDate() == s.toLocalDate()
    // 09:00 to 11:30 on the same day gives "… 09:00 → 11:30"; a span past midnight repeats the
    // full date.
    val end = if (sameDay) e.format(HOUR_FMT) else "${e.format(DAY_FMT)} ${e.format(HOUR_FMT)}"
    return "$start → $end"
}
