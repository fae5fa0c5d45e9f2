/*
 * Renders agenda screens with Compose: a list row for one event, a detail screen for one event,
 * and a sheet that creates or edits an event. The detail screen keeps detail, loading and error
 * state. It reloads through load() when the repository or uuid changes and on reconnect, and it
 * refreshes on a pull gesture. Its edit and delete actions appear only when store.agendaAllowed
 * accepts the event's can data. The form sheet keeps each field in its own MutableState and takes
 * a snapshot of the fields once per edited event. On submit it passes the states to submitEvent,
 * which checks the end against the start, builds a payload and launches saveEvent. The field
 * schema is first read from cache and then replaced by a server copy; it decides whether submit is
 * enabled.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.theme.KrmTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.OnReconnect
import com.renmefen.mobile.ui.shell.ModuleRegistry
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import com.renmefen.mobile.ui.components.KrmDatePickerDialog
import com.renmefen.mobile.ui.forms.FormFieldErrors
import com.renmefen.mobile.ui.forms.ServerFormSchemaStore
import com.renmefen.mobile.ui.projects.ProjFormSheet
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.WireDates
import com.renmefen.mobile.ui.forms.FieldErrorText
import com.renmefen.mobile.ui.forms.FormFieldKeys
import com.renmefen.mobile.ui.forms.ServerFormSchema
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope

// A single agenda row: coloured bar, title, details line, optional status badge and a trailing chevron.
@Composable
internal fun AgendaRow(e: AgendaItem, primary: Color, onClick: () -> Unit) {
    val tint = hex(e.color, primary)
    // Computed once for the title colour; the badge check below compares status against the
    // literals again.
    val cancelled = e.status == "cancelled"
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A 4 dp wide bar with a 2 dp corner radius, so both ends are fully rounded.
        Box(Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(tint))
        // weight(1f) gives the text column all the width left over, so long text is cut with an
        // ellipsis before it reaches the badge and chevron.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A null title falls back to "Événement"; a cancelled event is drawn in the muted
            // grey.
            Text(
                e.title ?: "Événement",
                style = KrmTheme.font(14.5, FontWeight.SemiBold),
                color = if (cancelled) KrmTheme.Gray.textMuted else KrmTheme.Gray.g900,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Joins only the non-null parts with " · ". A blank location and a null or zero
            // attendee count are dropped. For example, a time range, "Salle A" and a count of 3
            // give "range · Salle A · 3 participant(s)". When every part is null, the line is
            // empty.
            Text(
                listOfNotNull(
                    agendaTimeRange(e.startAt, e.endAt, e.allDay),
                    e.location?.takeIf { it.isNotBlank() },
                    e.attendeesCount?.takeIf { it > 0 }?.let { "$it participant(s)" },
                ).joinToString(" · "),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // A badge is shown only for cancelled and tentative events; any other status, null
        // included, shows none.
        if (e.status == "cancelled" || e.status == "tentative") {
            KrmBadge(e.status, eventStatusLabel(e.status), domain = "event_status", key = eventStatusKey(e.status))
        }
        // The chevron has a null content description, so accessibility services treat it as
        // decorative.
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(16.dp), tint = KrmTheme.Gray.g300)
    }
}

/**
 * Page DÉTAIL d'un événement. Édition par `update` et suppression uniquement
 * si le serveur l'autorise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaEventScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val krmP = krmPrimary
    // Read into a local so that remember below is keyed on it; a new session builds a new
    // repository, and a null session leaves repo null.
    val session = store.session
    val repo = remember(session) { store.session?.let { AgendaRepository(it) } }

    // Keyed on uuid, so opening another event starts with no detail. The loading and error states
    // are not keyed and carry over.
    var detail by remember(uuid) { mutableStateOf<AgendaEventDetail?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Suivi SÉPARÉ du « pull pour rafraîchir ».
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Ids of the modules ModuleRegistry reports as visible. They are recomputed only when the
    // store's modules, permissions or layout change, then passed to AgendaEventBody.
    val accessible = remember(store.modules, store.permissions, store.layout) {
        ModuleRegistry.visible(store).map { it.id }.toSet()
    }

    // Sheet d'édition. Le serveur autorise l'action via d.can ; le sheet ne
    // fait que présenter le formulaire.
    var showEdit by remember { mutableStateOf(false) }

    // Returns at once when there is no repository. The spinner is raised only when no error is
    // showing, so a retry after an error keeps the error view. Success stores the detail and
    // clears the error. A failure keeps its message unless the message starts with "Erreur"; in
    // that case error becomes null.
    suspend fun load() {
        val r = repo ?: return
        var timedOut = false
        if (error == null) loading = true
        try {
            // The block always ends in Unit, so withTimeoutOrNull yields null only when the time
            // limit is hit, and only then does the run branch execute.
            withTimeoutOrNull(KrmHttp.API_TIMEOUT_MS) {
                runCatching { r.show(uuid) }
                    .fold(
                        onSuccess = { detail = it; error = null },
                        onFailure = { error = it.message?.takeIf { m -> !m.startsWith("Erreur") } }
                    )
            } ?: run {
                timedOut = true
                error = KrmHttp.TIMEOUT_MESSAGE
            }
        } finally {
            loading = false
            // finally always clears loading. A timeout also drops any detail, so the body shows
            // the timeout message instead of stale data.
            if (timedOut) {
                detail = null
                error = KrmHttp.TIMEOUT_MESSAGE
            }
        }
    }

    // LaunchedEffect cancels the running load and starts a new one whenever repo or uuid changes.
    LaunchedEffect(repo, uuid) { load() } // relance si le dépôt ou la cible change
    OnReconnect { load() }

    // Local copy of detail so the null checks below smart-cast for the rest of this composition.
    val d = detail
    // Both flags are false while detail is null, so the edit and delete actions stay hidden until
    // the event has loaded.
    val canEdit = d != null && store.agendaAllowed(d.can, "update")
    val canDelete = d != null && store.agendaAllowed(d.can, "delete")

    // Confirmation de suppression.
    var confirmDelete by remember { mutableStateOf(false) }
    // While true, both dialog buttons are disabled and a dismiss request is ignored, so the dialog
    // cannot close in the middle of a delete.
    var deleting by remember { mutableStateOf(false) }

    // Feuille d'édition.
    if (showEdit && d != null && canEdit) {
        // Shown only while showEdit, a loaded detail and canEdit all hold. If a reload withdraws
        // update rights, the sheet disappears even though showEdit stays true. The onDelete passed
        // here only pops the screen; the sheet's own deleteEvent performs the removal.
        AgendaEventFormSheet(
            existing = d,
            onDismiss = { showEdit = false },
            // « Supprimer » dans le modal : proposé seulement si le serveur
            // autorise la suppression → popBackStack après suppression.
            onDelete = if (canDelete) { { nav.popBackStack() } } else null,
            onSaved = { _ ->
                scope.launch {
                    // The String handed to onSaved is ignored; the screen fetches the event again
                    // with show, without the time limit that load() uses.
                    val r = repo ?: return@launch
                    runCatching { r.show(uuid) }
                        .onSuccess { updated ->
                            detail = updated
                            // The sheet closes only after a successful refetch. On failure it
                            // stays open and shows the message, or "Échec de la modification" when
                            // the message is null or starts with "Erreur".
                            showEdit = false
                            error = null
                            loading = false
                        }
                        .onFailure { e ->
                            error = e.message?.takeIf { !it.startsWith("Erreur") } ?: "Échec de la modification"
                            loading = false
                        }
                }
            }
        )
    }

    // Dialogue de confirmation de suppression.
    if (confirmDelete && d != null && canDelete) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Supprimer l'événement ?") },
            text = { Text("« ${d.title ?: "Événement"} » sera supprimé de l'agenda.", style = KrmTheme.bodyFont) },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Set before the repository check so the buttons disable right away.
                            deleting = true
                            val r = repo ?: return@launch
                            // The dialog closes whether the call succeeds or fails. Success pops
                            // the screen. Failure shows the message, or "Échec de la suppression"
                            // when the message is missing or starts with "Erreur".
                            runCatching { r.delete(d.uuid) }
                                .onSuccess {
                                    confirmDelete = false
                                    deleting = false
                                    nav.popBackStack()
                                }
                                .onFailure { e ->
                                    confirmDelete = false
                                    deleting = false
                                    error = e.message?.takeIf { !it.startsWith("Erreur") }
                                        ?: "Échec de la suppression"
                                }
                        }
                    },
                    enabled = !deleting,
                    colors = ButtonDefaults.buttonColors(containerColor = krmPrimary)
                ) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
                    enabled = !deleting
                ) { Text("Annuler") }
            }
        )
    }

    // The bar title follows the loaded title and falls back to "Événement" until then.
    KrmScaffold(
        title = d?.title ?: "Événement",
        onBack = { nav.popBackStack() },
        actions = {
            if (canEdit) {
                IconButton(onClick = { showEdit = true }) {
                    Icon(Icons.Filled.Edit, contentDescription = null, tint = krmP)
                }
            }
            // Bouton « Supprimer » : visible uniquement si le serveur autorise
            // la suppression.
            if (canDelete) {
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = null)
                }
            }
        }
    ) { padding ->
        // « Tirer pour rafraîchir » : requête fraîche (cache-bypass).
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                scope.launch(com.renmefen.mobile.data.ApiCacheBypass) {
                    // Runs with ApiCacheBypass in the coroutine context. A refresh failure keeps
                    // the current detail and error, and a success replaces the detail without
                    // clearing the error.
                    var timedOut = false
                    try {
                        withTimeoutOrNull(KrmHttp.API_TIMEOUT_MS) {
                            // When repo is null, let returns null, so the whole block yields null
                            // and is handled like a timeout: error is set if nothing has loaded
                            // yet.
                            repo?.let { r ->
                                runCatching { r.show(uuid) }.fold(
                                    onSuccess = { detail = it },
                                    onFailure = { /* silencieux : on garde l'existant */ }
                                )
                            }
                        } ?: run {
                            timedOut = true
                            if (detail == null) error = KrmHttp.TIMEOUT_MESSAGE
                        }
                    } finally {
                        // finally always stops the refresh indicator. After a timeout with nothing
                        // loaded, it also clears loading so the error can show.
                        refreshing = false
                        if (timedOut && detail == null) loading = false
                    }
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // Every display decision for the loaded, loading and error states is delegated here.
            AgendaEventBody(d, krmP, ctx, accessible, nav, error, loading)
        }
    }
}

/**
 * A 24-hour formatter with Locale.ROOT, so prefilled times use ASCII digits: 14:05 formats as
 * "14:05".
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
    val repo = remember(store.session) { store.session?.let { AgendaRepository(it) } }

    // The mode is derived from the existing uuid; a null uuid, as in create, yields the create
    // mode.
    val mode = AgendaEventForm.mode(existing?.uuid)
    // Keyed on mode, so switching between create and edit reads the cache again; it may be null
    // until a server copy arrives.
    var schema by remember(mode) {
        mutableStateOf(ServerFormSchemaStore.cached(store.session, "agenda_event", mode))
    }
    // Refresh the schema from the server; the cached copy shows until then.
    LaunchedEffect(store.session, mode) {
        // With no session, the cached schema stays. A null result from load also keeps the
        // previous schema rather than clearing it.
        val s = store.session ?: return@LaunchedEffect
        val fresh = ServerFormSchemaStore.load(
            s, "agenda_event", mode, store.hasCapability("forms.schema.agenda_event")
        )
        if (fresh != null) schema = fresh
    }
    val sc = schema
    // Tenant time zone (null when unknown or invalid); date math falls back to the device zone.
    val tenantZone = remember(store.currentTenant?.timezone) {
        // ZoneId.of throws on an unknown id; runCatching turns that into null, and the device zone
        // is then used.
        store.currentTenant?.timezone?.let { tz -> runCatching { ZoneId.of(tz) }.getOrNull() }
    }
    // The display and default dates, the field map and the submit all use this zone.
    val zone = tenantZone ?: ZoneId.systemDefault()

    // Converts the stored instants into the chosen zone. Keyed only on existing, so a later zone
    // change does not recompute them.
    val existingStart = remember(existing) { existing?.startAt?.let { zonedAt(zone, it) } }
    val existingEnd = remember(existing) { existing?.endAt?.let { zonedAt(zone, it) } }
    // Computed once, in ISO yyyy-MM-dd form, so it compares as text with the picker's dates.
    val tomorrow = remember { LocalDate.now(zone).plusDays(1).toString() }

    // The states are remembered without keys, so a new existing value does not prefill them again.
    // Each MutableState is kept as well as its delegated var because eventFields and submitEvent
    // take the state objects.
    val titleState = remember { mutableStateOf(existing?.title ?: "") }
    var title by titleState
    val allDayState = remember { mutableStateOf(existing?.allDay ?: false) }
    var allDay by allDayState
    // Create defaults: the start is tomorrow at 09:00 and the end is the same date at 10:00. For
    // an edit, the stored values in the zone are used.
    val startDateState = remember { mutableStateOf(existingStart?.toLocalDate()?.toString() ?: tomorrow) }
    var startDate by startDateState
    val startHmState = remember { mutableStateOf(existingStart?.format(hmFmt) ?: "09:00") }
    var startHm by startHmState
    // Defaults to the startDate value read during the first composition.
    val endDateState = remember { mutableStateOf(existingEnd?.toLocalDate()?.toString() ?: startDate) }
    var endDate by endDateState
    val endHmState = remember { mutableStateOf(existingEnd?.format(hmFmt) ?: "10:00") }
    var endHm by endHmState
    val locationState = remember { mutableStateOf(existing?.location ?: "") }
    var location by locationState
    val descriptionState = remember { mutableStateOf(existing?.description ?: "") }
    var description by descriptionState
    // Chooses which date the picker dialog edits; null keeps the dialog closed.
    var picking by remember { mutableStateOf<String?>(null) } // "start" | "end"
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val fieldErrsState = remember { mutableStateOf(FormFieldErrors()) }

    // Snapshot of the field values when an edit sheet first opens, taken once per event uuid. It is
    // null in create mode. It goes to submitForm beside the live watched values.
    val initial = remember(existing?.uuid) {
        existing?.let {
            eventFields(
                zone, titleState, descriptionState, locationState, startDateState, startHmState,
                allDayState, endDateState, endHmState,
            )
        }
    }
    // Rebuilt on every recomposition from the current state values, so it always reflects the live
    // form.
    val watched = eventFields(
        zone, titleState, descriptionState, locationState, startDateState, startHmState,
        allDayState, endDateState, endHmState,
    )

    // Map keys compare by equality, so the lambda is rebuilt only when a field value differs. It
    // passes the state objects, so values are read when submit is pressed.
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

    // Submit needs a non-blank title and a schema that AgendaEventForm.canSubmit accepts; the
    // title is trimmed again in eventFields.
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
            // Turning all-day on only hides the time fields; startHm and endHm keep their values
            // and are still passed to eventFields.
            Switch(checked = allDay, onCheckedChange = { allDay = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Date de début : $startDate",
                modifier = Modifier
                    .weight(1f)
                    .clickable { picking = "start" },
            )
            // The time is free text with no format check here; a bad value reaches endProblem and
            // WireDates.eventStamp at submit.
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
                    // The end moves along when it was before the new start or equal to the old
                    // start. For example, with start and end both on day D, picking D+2 moves
                    // both. With the end on D+5, picking D+2 as start leaves the end on D+5.
                    if (which == "start") {
                        // Keep end ≥ start; ISO date strings compare lexically.
                        if (endDate < day || endDate == startDate) endDate = day
                        startDate = day
                    } else {
                        // Picking an end date does not check it against the start; endProblem
                        // catches that at submit.
                        endDate = day
                    }
                }
                picking = null
            },
        )
    }
}

/**
 * A nullable schema type used by the form helpers in this file.
 */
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
/**
 * Each reader and writer pair wraps one MutableState's value; eventFields and FieldErr read the
 * states through these.
 */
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
    // Reads every state at call time, so calls made at different moments produce different
    // snapshots; that is how initial and the submitted values can differ.
    val title = readTitle(titleState)
    val desc = readDescription(descriptionState)
    // Title and location are trimmed, and description is not. A blank location or description
    // becomes null, so "  Salle B " gives "Salle B" and "   " gives null.
    val loc = readLocation(locationState).trim()
    val startDate = readStartDate(startDateState)
    val startHm = readStartHm(startHmState)
    val allDay = readAllDay(allDayState)
    val endDate = readEndDate(endDateState)
    val endHm = readEndHm(endHmState)
    // These keys are the ones submitEvent compares against the initial snapshot to find changed
    // fields.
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
    // The message is looked up by field key, together with the current watched values.
    FieldErrorText(readFieldErrs(fieldErrs).message(key, watched))
}

/**
 * Opens a 24-hour time picker seeded from an "HH:mm" value. "14:05" seeds 14 and 5. An unparsable
 * part falls back, so "7:30" seeds 9 and 0, because "7:" is not a number and the part after index
 * 3 is "0".
 */
internal fun Context.pickTime(cur: String, onPicked: (String) -> Unit) {
    // `HH:mm`: hour from the first two characters, minute after the colon.
    val h = cur.take(2).toIntOrNull() ?: 9
    val min = cur.drop(3).toIntOrNull() ?: 0
    // The chosen time is zero-padded, so hour 9 and minute 5 are passed to onPicked as "09:05".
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
    // Returns silently when there is no repository or the schema is rejected; busy and error are
    // left unchanged.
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
        // The local end_at error replaces any earlier field errors, and the banner is built from
        // them for the agenda event keys. Nothing is sent.
        fieldErrs.value = FormFieldErrors.local("end_at", endProbRaw, watched)
        error.value = fieldErrs.value.banner(FormFieldKeys.AGENDA_EVENT)
        return
    }
    // Reads the states now, so the submitted values match the form at the moment submit was
    // pressed.
    val all = eventFields(zone, title, description, location, startDate, startHm, allDay, endDate, endHm)
    // An edit sends only the fields that changed; a create sends them all.
    val payload: Map<String, Any?> = if (initial != null) {
        // Keeps only the fields whose value differs, by equals, from the snapshot. When only the
        // location changed, the payload is just location.
        val changed = buildMap<String, Any?> {
            all.forEach { (k, v) -> if (initial[k] != v) put(k, v) }
        }
        // If any of start_at / end_at / all_day changed, send all three together.
        if (listOf("start_at", "end_at", "all_day").any { it in changed }) {
            // Changing only the end time sends end_at together with start_at and all_day, taken
            // from the current values.
            changed + mapOf("start_at" to all["start_at"], "end_at" to all["end_at"], "all_day" to all["all_day"])
        } else {
            changed
        }
    } else {
        // A create sends every field, including a null description or location.
        all
    }
    // The payload passes through AgendaEventForm.body with the schema before it is sent.
    val finalBody = AgendaEventForm.body(sc, payload)
    // All checks above run before this launch. Saving runs in the sheet's scope, and saveEvent
    // receives the busy, error and field-error states.
    scope.launch {
        saveEvent(existing, finalBody, r, onSaved, all, store, busy, error, fieldErrs)
    }
}

/**
 * Does nothing when there is no repository. Otherwise it launches removeEvent with the sheet's
 * callbacks and its busy and error states.
 */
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
    val r = repo
    if (r != null) {
        scope.launch { removeEvent(r, existing, onDismiss, onDelete, store, busy, error) }
    }
}
