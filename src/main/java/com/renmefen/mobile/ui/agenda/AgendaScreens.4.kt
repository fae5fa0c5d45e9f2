package com.renmefen.mobile.ui.agenda

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.WireDates
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

typealias FSchema = ServerFormSchema?

/**
 * Whether one agenda field is editable in this sheet — re-exposes [AgendaEventForm.editable]
 * for the in-file call sites.
 */
internal fun isEditable(sc: FSchema, key: String): Boolean = AgendaEventForm.editable(sc, key)

/**
 * The instant of the agenda date-time string [iso] in zone [z], or null when it doesn't parse.
 */
internal fun zonedAt(z: ZoneId, iso: String): ZonedDateTime? = parseAt(iso)?.atZoneSameInstant(z)

// ── State accessors for the event form sheet ──────────
private fun readSchema(schema: MutableState<FSchema>): FSchema = schema.value
private fun writeSchema(schema: MutableState<FSchema>, value: FSchema) {
    schema.value = value
}
private fun readTitle(title: MutableState<String>): String = title.value
private fun writeTitle(title: MutableState<String>, value: String) {
    title.value = value
}
private fun readAllDay(allDay: MutableState<Boolean>): Boolean = allDay.value
private fun writeAllDay(allDay: MutableState<Boolean>, value: Boolean) {
    allDay.value = value
}
private fun readStartDate(startDate: MutableState<String>): String = startDate.value
private fun writeStartDate(startDate: MutableState<String>, value: String) {
    startDate.value = value
}
private fun readStartHm(startHm: MutableState<String>): String = startHm.value
private fun writeStartHm(startHm: MutableState<String>, value: String) {
    startHm.value = value
}
private fun readEndDate(endDate: MutableState<String>): String = endDate.value
private fun writeEndDate(endDate: MutableState<String>, value: String) {
    endDate.value = value
}
private fun readEndHm(endHm: MutableState<String>): String = endHm.value
private fun writeEndHm(endHm: MutableState<String>, value: String) {
    endHm.value = value
}
private fun readLocation(location: MutableState<String>): String = location.value
private fun writeLocation(location: MutableState<String>, value: String) {
    location.value = value
}
private fun readDescription(description: MutableState<String>): String = description.value
private fun writeDescription(description: MutableState<String>, value: String) {
    description.value = value
}
private fun readPicking(picking: MutableState<String>): String = picking.value
private fun writePicking(picking: MutableState<String>, value: String) {
    picking.value = value
}
private fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}
private fun readError(error: MutableState<String?>): String? = error.value
private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

/** Current event field values. */
internal fun eventFields(
    zone: ZoneId,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    locationState: MutableState<String>,
    startDateState: MutableState<String>,
    startHmState: MutableState<String>,
    allDayState: MutableState<Boolean>,
    endDateState: MutableState<String>,
    endHmState: MutableState<String>
): Map<String, Any?> {
    val title = readTitle(titleState)
    val desc = readDescription(descriptionState)
    // Location and title are trimmed. Description keeps its surrounding whitespace, and only an
    // all-blank description becomes null.
    val loc = readLocation(locationState).trim()
    val startDate = readStartDate(startDateState)
    val startHm = readStartHm(startHmState)
    val allDay = readAllDay(allDayState)
    // `endDate < startDate` below compares strings, which orders dates correctly only when both
    // are zero-padded and the same width, such as `yyyy-MM-dd`.
    val endDate = readEndDate(endDateState)
    val endHm = readEndHm(endHmState)
    return mapOf(
        "title" to title.trim(),
        "description" to desc.ifBlank { null },
        "location" to loc.ifBlank { null },
        "start_at" to WireDates.eventStamp(startDate, startHm, zone, allDay),
        "end_at" to WireDates.eventStamp(
            // An all-day end date before the start date collapses to the start date.
            if (allDay && endDate < startDate) startDate else endDate,
            endHm,
            zone,
            allDay
        ),
        "all_day" to allDay
    )
}

private fun readFieldErrs(fieldErrs: MutableState<FormFieldErrors>): FormFieldErrors = fieldErrs.value
private fun writeFieldErrs(fieldErrs: MutableState<FormFieldErrors>, errors: FormFieldErrors) {
    fieldErrs.value = errors
}

/** Error text for one field, from the current field errors. */
@Composable
internal fun FieldErr(watched: Map<String, Any?>, fieldErrs: MutableState<FormFieldErrors>, key: String) {
    FieldErrorText(readFieldErrs(fieldErrs).message(key, watched))
}

internal fun Context.pickTime(cur: String, onPicked: (String) -> Unit) {
    // `HH:mm`: hour from the first two characters, minute after the colon.
    val h = cur.take(2).toIntOrNull() ?: 9
    // `drop(3)` skips `HH:`, so `14:30` gives 14 and 30. An empty or unparsable value opens the
    // dialog at 09:00.
    val min = cur.drop(3).toIntOrNull() ?: 0
    // The dialog uses a 24-hour view. `Locale.ROOT` keeps the picked `HH:mm` in ASCII digits
    // whatever the device locale.
    val dlg = TimePickerDialog(
        this,
        { _, hh, mm -> onPicked(String.format(Locale.ROOT, "%02d:%02d", hh, mm)) },
        h,
        min,
        true
    )
    dlg.show()
}

internal fun submitEvent(
    repo: AgendaRepository?,
    sc: FSchema,
    initial: Map<String, Any?>?,
    scope: CoroutineScope,
    startDate: MutableState<String>,
    startHm: MutableState<String>,
    endDate: MutableState<String>,
    endHm: MutableState<String>,
    allDay: MutableState<Boolean>,
    watched: Map<String, Any?>,
    fieldErrs: MutableState<FormFieldErrors>,
    error: MutableState<String?>,
    zone: ZoneId,
    title: MutableState<String>,
    description: MutableState<String>,
    location: MutableState<String>,
    existing: AgendaEventDetail?,
    onSaved: (String) -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>
) {
    // With no repository, or when the schema disallows submitting, this returns without touching
    // busy, error or field errors.
    val r = repo ?: return
    if (!AgendaEventForm.canSubmit(sc)) return
    // Check the end against the start before any write; a problem is shown on the end field.
    val endProbRaw = AgendaEventForm.endProblem(
        sc,
        "${startDate.value} ${startHm.value}",
        "${endDate.value} ${endHm.value}",
        allDay.value
    )
    if (endProbRaw != null) {
        // This replaces any earlier field errors with the single end-field error, and the banner
        // is derived from that.
        fieldErrs.value = FormFieldErrors.local("end_at", endProbRaw, watched)
        error.value = fieldErrs.value.banner(FormFieldKeys.AGENDA_EVENT)
        return
    }
    // Fields are read only after the end check passes, so a rejected end never reaches the
    // payload.
    val all = eventFields(zone, title, description, location, startDate, startHm, allDay, endDate, endHm)
    // An edit sends only the fields that changed; a create sends them all.
    val payload: Map<String, Any?> = if (initial != null) {
        val changed = buildMap<String, Any?> {
            // Values are compared with `!=`, so `initial` must hold them in the same form this map
            // builds: trimmed title, null for blank text, stamps from `WireDates.eventStamp`.
            // Otherwise every field counts as changed.
            all.forEach { (k, v) -> if (initial[k] != v) put(k, v) }
        }
        // If any of start_at / end_at / all_day changed, send all three together.
        if (listOf("start_at", "end_at", "all_day").any { it in changed }) {
            // The start and end stamps are encoded according to `all_day`, so the three are sent
            // as one set built from the current form state. They are never a mix of old and new
            // values.
            changed + mapOf("start_at" to all["start_at"], "end_at" to all["end_at"], "all_day" to all["all_day"])
        } else {
            changed
        }
    } else {
        all
    }
    val finalBody = AgendaEventForm.body(sc, payload)
    // The payload is computed synchronously before launching, so later edits to the form state do
    // not change what this save sends.
    scope.launch {
        saveEvent(existing, finalBody, r, onSaved, all, store, busy, error, fieldErrs)
    }
}

internal fun deleteEvent(
    repo: AgendaRepository?,
    scope: CoroutineScope,
    existing: AgendaEventDetail?,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Without a repository the delete does nothing, and neither `onDismiss` nor `onDelete` runs.
    val r = repo
    if (r != null) {
        scope.launch { removeEvent(r, existing, onDismiss, onDelete, store, busy, error) }
    }
}
