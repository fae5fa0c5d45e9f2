/*
 * Loads an affaire's agenda into Compose state holders and gives small handlers that close a
 * dialog, set a banner and reload that agenda. loadAgenda makes one repository call and fills the
 * zone, events, calendars and permission map from it, or sets an error text instead. editEvent
 * only moves the event from the open dialog to the form, while the other three handlers launch
 * loadAgenda in the caller's scope after changing the UI state. wallTime and localParts turn
 * server date strings into local date and time values, using the zone that loadAgenda stored.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Données
// ---------------------------------------------------------------------------

private suspend fun loadAgenda(
    repository: AffaireFieldRepository?,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    zone: MutableState<ZoneId?>,
    events: MutableState<List<AEvent>>,
    calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>,
) {
    // With no repository the function returns before touching any state, so loading keeps its
    // current value.
    val repo = repository ?: return
    error.value = null
    try {
        val res = repo.agendaEvents(uuid)
        // Les évènements sont rendus en heure murale du fuseau du tenant ; à
        // défaut de fuseau fourni, on retombe sur celui du tenant stocké.
        val tz = res.timezone ?: store.currentTenant?.timezone
        // An unknown or malformed zone id becomes null instead of throwing, and wallTime then
        // falls back to the phone's zone.
        zone.value = tz?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        // Missing lists and maps from the response become empty, so the screen never holds nulls
        // and old data is replaced.
        events.value = res.items ?: emptyList()
        calendars.value = res.calendars ?: emptyList()
        listCan.value = res.can ?: emptyMap()
    } catch (e: Exception) {
        // A missing server route gets a fixed message, and every other failure is turned into text
        // by store.errorText.
        error.value = if (e is ApiException && e.isRouteMissing)
            "Cette fonction n'est pas encore disponible sur votre serveur KRM."
        else
            store.errorText(e)
    }
    // This runs after success and after a caught exception alike, so the loading indicator ends in
    // both cases.
    loading.value = false
}

// ---------------------------------------------------------------------------
// Actions sur les rendez-vous : chaque action ferme sa fenêtre, affiche un
// bandeau puis recharge l'agenda.
// ---------------------------------------------------------------------------

private fun editEvent(
    ev: AEvent,
    open: MutableState<AEvent?>, formFor: MutableState<AEvent?>,
) { open.value = null; formFor.value = ev }

/**
 * Makes no delete call itself: it closes the dialog, sets the banner and relies on the reload to
 * drop the event from the list.
 */
private fun deleteEvent(
    scope: CoroutineScope, repo: AffaireFieldRepository?,
    uuid: String, store: AuthStore,
    zone: MutableState<ZoneId?>,
    events: MutableState<List<AEvent>>, calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    open: MutableState<AEvent?>, banner: MutableState<String>,
) { open.value = null; banner.value = "Rendez-vous supprimé."; scope.launch { loadAgenda(repo, uuid, store, error, zone, events, calendars, listCan, loading) } }

private fun updateEvent(
    scope: CoroutineScope, repo: AffaireFieldRepository?,
    uuid: String, store: AuthStore,
    zone: MutableState<ZoneId?>,
    events: MutableState<List<AEvent>>, calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    formFor: MutableState<AEvent?>, banner: MutableState<String>,
) { formFor.value = null; banner.value = "Rendez-vous modifié."; scope.launch { loadAgenda(repo, uuid, store, error, zone, events, calendars, listCan, loading) } }

private fun createEvent(
    scope: CoroutineScope, repo: AffaireFieldRepository?,
    uuid: String, store: AuthStore,
    zone: MutableState<ZoneId?>,
    events: MutableState<List<AEvent>>, calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    creating: MutableState<Boolean>, banner: MutableState<String>,
) { creating.value = false; banner.value = "Rendez-vous planifié."; scope.launch { loadAgenda(repo, uuid, store, error, zone, events, calendars, listCan, loading) } }

// ---------------------------------------------------------------------------
// Temps mural
//
// Une date ISO avec décalage est projetée dans le fuseau donné (ou celui du
// téléphone à défaut) ; sinon on lit une date-heure locale, puis une date seule.
// ---------------------------------------------------------------------------

internal fun wallTime(dt: String?, zone: ZoneId?): LocalDateTime? {
    val s = dt?.trim().takeIf { !it.isNullOrBlank() } ?: return null
    // An offset value is shifted to the target zone, so a time of 10:00 at offset +00:00 shown in
    // a zone at +02:00 becomes 12:00.
    return runCatching { OffsetDateTime.parse(s).atZoneSameInstant(zone ?: ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s.replace(' ', 'T').take(19)) }.getOrNull()
        ?: runCatching { LocalDate.parse(s.take(10)).atStartOfDay() }.getOrNull()
}

internal fun localParts(dt: String?, zone: ZoneId?): Pair<String, String>? {
    if (dt.isNullOrBlank()) return null
    val wall = wallTime(dt, zone)
    // Locale.ROOT keeps ASCII digits, and the time is padded to two digits each, so 9:5 becomes
    // "09:05".
    if (wall != null) return wall.toLocalDate().toString() to String.format(Locale.ROOT, "%02d:%02d", wall.hour, wall.minute)
    // When nothing parses, the first ten characters are taken as the date without any check, and
    // the time defaults to 09:00.
    return dt.take(10) to "09:00"
}
