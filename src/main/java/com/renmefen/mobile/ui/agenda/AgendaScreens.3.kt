package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.projects.ProjFormSheet
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Locale.ROOT keeps the digits ASCII on any device. HH gives a two-digit 24-hour value such as
 * "09:00".
 */
private val hmFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

/**
 * Shared create/edit sheet for an agenda event. The field schema (`agenda_event`) comes from
 * [ServerFormSchemaStore]: the cached copy first, then refreshed from the server. Submit is enabled
 * once the title is filled in and [AgendaEventForm.canSubmit] accepts the schema.
 *
 * [existing] non-null → edit (prefilled; delete offered when [onDelete] is given); null → create.
 */
@Composable
fun AgendaEventFormSheet(
    existing: AgendaEventDetail?,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onSaved: (String) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Null when there is no session. A new repository is made when the session changes.
    val repo = remember(store.session) { store.session?.let { AgendaRepository(it) } }

    val mode = AgendaEventForm.mode(existing?.uuid)
    // Re-read from the cache when mode changes, so a create schema never serves an edit.
    var schema by remember(mode) {
        mutableStateOf(ServerFormSchemaStore.cached(store.session, "agenda_event", mode))
    }
    // Refresh the schema from the server; the cached copy shows until then.
    LaunchedEffect(store.session, mode) {
        val s = store.session ?: return@LaunchedEffect
        val fresh = ServerFormSchemaStore.load(
            s, "agenda_event", mode, store.hasCapability("forms.schema.agenda_event")
        )
        // A null result keeps the cached schema on screen.
        if (fresh != null) schema = fresh
    }
    // Stable local copy of the delegated state, used as a remember key and passed to submit.
    val sc = schema
    // Tenant time zone (null when unknown or invalid); date math falls back to the device zone.
    val tenantZone = remember(store.currentTenant?.timezone) {
        // ZoneId.of throws on an unknown id. runCatching turns that into null instead of crashing
        // composition.
        store.currentTenant?.timezone?.let { tz -> runCatching { ZoneId.of(tz) }.getOrNull() }
    }
    // The display and default dates, the field map and the submit all use this zone.
    val zone = tenantZone ?: ZoneId.systemDefault()

    val s0 = remember(existing) { existing?.startAt?.let { zonedAt(zone, it) } }
    val e0 = remember(existing) { existing?.endAt?.let { zonedAt(zone, it) } }
    // Read once at first composition in the chosen zone. It is the default start day for a new
    // event.
    val tomorrow = remember { LocalDate.now(zone).plusDays(1).toString() }

    val titleState = remember { mutableStateOf(existing?.title ?: "") }
    var title by titleState
    val allDayState = remember { mutableStateOf(existing?.allDay ?: false) }
    var allDay by allDayState
    val startDateState = remember { mutableStateOf(s0?.toLocalDate()?.toString() ?: tomorrow) }
    var startDate by startDateState
    val startHmState = remember { mutableStateOf(s0?.format(hmFmt) ?: "09:00") }
    var startHm by startHmState
    // Falls back to startDate, which is already resolved above, so a new event ends on its start
    // day. This line must stay after the start date state.
    val endDateState = remember { mutableStateOf(e0?.toLocalDate()?.toString() ?: startDate) }
    var endDate by endDateState
    val endHmState = remember { mutableStateOf(e0?.format(hmFmt) ?: "10:00") }
    var endHm by endHmState
    val locationState = remember { mutableStateOf(existing?.location ?: "") }
    var location by locationState
    val descriptionState = remember { mutableStateOf(existing?.description ?: "") }
    var description by descriptionState
    var picking by remember { mutableStateOf<String?>(null) } // "start" | "end"
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val fieldErrsState = remember { mutableStateOf(FormFieldErrors()) }

    // Snapshot of the field values when an edit sheet first opens, taken once per existing. It is
    // null in create mode. It goes to submitForm beside the live watched values.
    val initial = remember(existing) {
        existing?.let {
            eventFields(
                zone, titleState, descriptionState, locationState, startDateState, startHmState,
                allDayState, endDateState, endHmState,
            )
        }
    }
    // Rebuilt on every composition from the current states. Because it is a key of onSubmit, the
    // submit lambda follows the latest field values.
    val watched = eventFields(
        zone, titleState, descriptionState, locationState, startDateState, startHmState,
        allDayState, endDateState, endHmState,
    )

    // Rebuilt whenever a dependency changes, so a submit never uses a stale repo, schema, session
    // or snapshot.
    val onSubmit = remember(repo, sc, watched, tenantZone, initial, scope, existing, onSaved, store) {
        {
            submitEvent(
                repo, sc, initial, scope, startDateState, startHmState, endDateState, endHmState, allDayState,
                watched, fieldErrsState, errorState, zone, titleState, descriptionState, locationState,
                existing, onSaved, store, busyState,
            )
        }
    }
    // Delete is offered only when the screen passes a handler.
    val onDeleteAction = if (existing != null && onDelete != null) remember(
        repo, scope, existing, onDismiss, onDelete, store,
    ) {
        { deleteEvent(repo, scope, existing, onDismiss, onDelete, store, busyState, errorState) }
    } else null

    ProjFormSheet(
        title = if (existing == null) "Nouveau rendez-vous" else "Modifier le rendez-vous",
        busy = busy,
        error = error,
        submitLabel = if (existing == null) "Créer le rendez-vous" else "Enregistrer",
        canSubmit = title.isNotBlank() && AgendaEventForm.canSubmit(sc),
        onDismiss = onDismiss,
        onSubmit = onSubmit,
        deleteMessage = "Supprimer ce rendez-vous ?",
        onDelete = onDeleteAction,
    ) {
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Titre") },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Toute la journée", modifier = Modifier.weight(1f))
            Switch(checked = allDay, onCheckedChange = { allDay = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Date de début : $startDate",
                modifier = Modifier
                    .weight(1f)
                    .clickable { picking = "start" },
            )
            // The time field is only hidden for all-day events. Its state is kept, so turning the
            // switch off brings back the earlier time.
            if (!allDay) {
                OutlinedTextField(
                    value = startHm,
                    onValueChange = { startHm = it },
                    modifier = Modifier.width(104.dp),
                    singleLine = true,
                    label = { Text("Heure") },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Date de fin : $endDate",
                modifier = Modifier
                    .weight(1f)
                    .clickable { picking = "end" },
            )
            if (!allDay) {
                OutlinedTextField(
                    value = endHm,
                    onValueChange = { endHm = it },
                    modifier = Modifier.width(104.dp),
                    singleLine = true,
                    label = { Text("Heure") },
                )
            }
        }
        OutlinedTextField(
            value = location,
            onValueChange = { location = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Lieu") },
        )
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = false,
            minLines = 3,
            label = { Text("Description") },
        )
    }

    // Date picker for the tapped start or end field.
    picking?.let { which ->
        KrmDatePickerDialog(
            initial = if (which == "start") startDate else endDate,
            onDismiss = { picking = null },
            onPicked = { day ->
                if (day != null) {
                    if (which == "start") {
                        // Keep end ≥ start; ISO date strings compare lexically.
                        if (endDate < day || endDate == startDate) endDate = day
                        startDate = day
                    } else {
                        endDate = day
                    }
                }
                picking = null
            },
        )
    }
}
