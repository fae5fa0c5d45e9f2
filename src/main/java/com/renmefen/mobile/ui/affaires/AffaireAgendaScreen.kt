/*
 * Shows the appointments of one affaire, found by `uuid`, grouped by day in the case's time zone,
 * with pull-to-refresh, a detail sheet and create/edit form sheets. One repository call returns
 * the events, calendars, time zone and list gates, and they are stored in remembered state.
 * `load()` runs when `repo` or `uuid` changes, and again after any save or delete made from a
 * sheet. Create and edit rights are resolved in order: the list gates first, then the per-case
 * `AffaireCanMemo`, then the legacy `store.can` rights. A failed load replaces the list with an
 * error banner, while a failed refresh shows a banner above the list.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmScaffold
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.timesheets.SectionHeader
import com.renmefen.mobile.data.ApiException
import androidx.compose.material3.pulltorefresh.PullToRefreshBox

/**
 * Shown instead of the list when the agenda call fails with an `ApiException` whose
 * `isRouteMissing` is set.
 */
private const val AGENDA_MISSING = "Cette fonction n'est pas encore disponible sur votre serveur KRM."

/**
 * Used by `dayLabel` for group headers: two-digit day and month and a four-digit year, such as
 * 05/03/2025.
 */
private val DAY_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)
private val HOUR_FMT = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)

/**
 * Agenda / rendez-vous d'une affaire.
 */
@Composable
fun AffaireAgendaScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val session = store.session
    // Rebuilt only when the session changes. A null session gives a null repo, and the screen then
    // shows "Non connecté".
    val repo = remember(session) { session?.let { AffaireFieldRepository(it) } }
    // Null until the first successful load. The UI treats null and an empty list the same way, as
    // the empty state.
    val events = remember { mutableStateOf<List<AEvent>?>(null) }
    // Starts true so the first frame shows the spinner and not the empty state.
    val loading = remember { mutableStateOf(true) }
    // Kept apart from `loading` so a pull-to-refresh keeps the list on screen instead of swapping
    // it for the spinner.
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-blocking error. It is drawn only in the list branch, so it stays hidden while `error`
    // is set or the list is empty.
    val banner = remember { mutableStateOf<String?>(null) }
    // The event whose detail sheet is open; null means no sheet is shown.
    val open = remember { mutableStateOf<AEvent?>(null) }
    // Agendas (calendriers) disponibles pour créer/éditer un rendez-vous.
    val calendars = remember { mutableStateOf<List<ACalendar>>(emptyList()) }
    // True while the creation form sheet is shown.
    val creating = remember { mutableStateOf(false) }
    // Formulaire d'édition du rendez-vous ouvert (null = fermé).
    val formFor = remember { mutableStateOf<AEvent?>(null) }
    // Null until the first load resolves a valid zone. The sheets then fall back to the system
    // default zone.
    val zone = remember { mutableStateOf<java.time.ZoneId?>(null) }

    // Gates agenda depuis la liste. null = encore inconnu.
    val listCan = remember { mutableStateOf<Map<String, Boolean>?>(null) }
    // Création : gate liste si dispo, sinon fiche `can.agendaCreate`, sinon can() legacy.
    val canCreate = CanRule.resolve(
        listCan.value,
        "create",
        CanRule.resolve(AffaireCanMemo.get(uuid)?.agendaCreate, store.can("affaires.create") || store.can("affaires.manage")),
    )
    // Modification : fiche `can.agendaUpdate` si dispo, sinon can() legacy.
    val canUpdate = CanRule.resolve(
        AffaireCanMemo.get(uuid)?.agendaUpdate,
        store.can("affaires.update") || store.can("affaires.manage"),
    )

    // Charge le fuseau du dossier, les événements, les agendas et les gates de la liste.
    suspend fun load() {
        // Returns with `loading` still true. This does no harm because the spinner branch also
        // requires `repo != null`.
        if (repo == null) return
        loading.value = true
        // Un seul appel rend le fuseau, les événements, les agendas et les gates de la liste.
        runCatching { repo.agendaEvents(uuid) }
            .onSuccess { res ->
                zone.value = (res.timezone ?: store.currentTenant?.timezone)?.let { id -> runCatching { java.time.ZoneId.of(id) }.getOrNull() }
                // Sorts by the raw `startAt` string, then reverses so the latest event comes
                // first. Events with no date sort as "" and so end up last.
                events.value = (res.items ?: emptyList()).sortedBy { it.startAt ?: "" }.reversed()
                error.value = null
                calendars.value = res.calendars ?: emptyList()
                // May be null, which makes `canCreate` fall back to the memo or legacy rule.
                listCan.value = res.can
            }
            .onFailure { error.value = if (it is ApiException && it.isRouteMissing) AGENDA_MISSING else store.errorText(it) }
        // Cleared on both success and failure, so the spinner never stays after an answer.
        loading.value = false
    }

    // Keyed on `repo` and `uuid`, so a new session or a different affaire reloads everything.
    LaunchedEffect(repo, uuid) {
        load()
    }

    // The add action appears only when creation is allowed and at least one calendar exists to
    // pass to the form.
    KrmScaffold(
        title = "Rendez-vous",
        onBack = { nav.popBackStack() },
        actions = {
            if (canCreate && calendars.value.isNotEmpty()) IconButton(onClick = { creating.value = true }) {
                Icon(Icons.Filled.Add, "Nouveau rendez-vous")
            }
        },
    ) {
        when {
            // The order matters: the spinner takes priority only while a repo exists, otherwise
            // the "not connected" state shows.
            loading.value && repo != null ->
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) { KrmLoading() }
            repo == null ->
                KrmEmptyState(title = "Non connecté", message = "Reconnectez-vous pour voir l'agenda.")
            else -> PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch {
                        refreshing.value = true
                        // Repeats `load()`'s call but leaves `loading` and `zone` alone. Failures
                        // go to the banner, except unauthenticated errors, which are dropped.
                        runCatching { repo.agendaEvents(uuid) }
                            .onSuccess { res ->
                                events.value = (res.items ?: emptyList()).sortedBy { it.startAt ?: "" }.reversed()
                                error.value = null
                                calendars.value = res.calendars ?: emptyList()
                                listCan.value = res.can
                            }
                            .onFailure { e -> if (!(e is ApiException && e.isUnauthenticated)) banner.value = store.errorText(e) }
                        // Reset after success or failure so the refresh indicator always stops.
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                when {
                    // Checked before the events, so a failed load hides any events loaded earlier.
                    error.value != null -> Box(Modifier.padding(12.dp)) {
                        ErrorBanner(error.value!!)
                    }
                    events.value == null || events.value!!.isEmpty() ->
                        KrmEmptyState(title = "Aucun rendez-vous", message = "Aucun rendez-vous n'est programmé sur cette affaire.")
                    else -> {
                        // Bandeau d'erreur non bloquant — ne masque pas la liste.
                        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            banner.value?.let { ErrorBanner(it) }
                            // Recomputed only when the event list changes. `groupBy` keeps
                            // first-seen order, so day groups stay newest first; for example,
                            // events at 09:00 and 15:00 on the same day share one header.
                            val groups = remember(events.value) { events.value!!.groupBy { dayLabel(it.startAt, zone.value) } }
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Each header key is "h-" plus the day label. Every undated event
                                // falls into one "Sans date" group.
                                groups.forEach { (day, list) ->
                                    item(key = "h-$day") { SectionHeader(day.replaceFirstChar { it.uppercase() }) }
                                    // The item key falls back from id to title to an empty string.
                                    items(list, key = { it.id ?: it.title ?: "" }) { ev ->
                                        AffaireAgendaEventItem(ev, open, zone)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Bottom-sheet de détail (auto-suffisante, gère sa propre action de synchro).
    open.value?.let { ev ->
        EventSheet(
            uuid = uuid,
            ev = ev,
            zone = zone.value ?: java.time.ZoneId.systemDefault(),
            onDismiss = { open.value = null },
            // Édition : gate de l'événement, repli sur le droit de modification de l'affaire.
            onEdit = if (CanRule.resolve(ev.can, "update", canUpdate) && ev.eventId != null && calendars.value.isNotEmpty()) {
                { formFor.value = ev; open.value = null }
            } else {
                // Passing null removes the edit action from the sheet. Editing needs the event's
                // update gate, an `eventId` and at least one calendar.
                null
            },
            // Après une action, la fiche se ferme et l'agenda est rechargé ; une erreur passe par le bandeau.
            onDeleted = {
                open.value = null
                scope.launch {
                    // The sheet is closed before the reload starts. A failure inside `load()`
                    // itself is caught there and ends up in `error`.
                    runCatching { load() }.onFailure { banner.value = store.errorText(it) }
                }
            },
        )
    }

    // Création d'un rendez-vous.
    if (creating.value) {
        // Passing `ev = null` opens the form in creation mode. The edit form below passes the
        // chosen event instead.
        EventFormSheet(
            uuid = uuid,
            ev = null,
            calendars = calendars.value,
            zone = zone.value ?: java.time.ZoneId.systemDefault(),
            onDismiss = { creating.value = false },
            onSaved = {
                creating.value = false
                scope.launch {
                    runCatching { load() }.onFailure { banner.value = store.errorText(it) }
                }
            },
        )
    }

    // Édition d'un rendez-vous.
    formFor.value?.let { ev ->
        EventFormSheet(
            uuid = uuid,
            ev = ev,
            calendars = calendars.value,
            zone = zone.value ?: java.time.ZoneId.systemDefault(),
            onDismiss = { formFor.value = null },
            onSaved = {
                formFor.value = null
                scope.launch {
                    // Closes the edit form, then reloads the agenda so the list shows the saved
                    // changes.
                    runCatching { load() }.onFailure { banner.value = store.errorText(it) }
                }
            },
        )
    }
}

/** Libellé du jour d'un rendez-vous, en heure murale du fuseau donné. */
private fun dayLabel(dt: String?, zone: java.time.ZoneId?): String =
    wallTime(dt, zone)?.format(DAY_FMT) ?: "Sans date"
