/*
 * Loads one affaire's agenda into Compose state: it reads the current user, derives the time zone,
 * fetches calendars with a per-calendar permit flag, then fetches that user's events for the
 * affaire uuid, holding loading true throughout.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.time.ZoneId

internal suspend fun affaireAgendaLoad(
    repository: AffaireFieldRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    zone: MutableState<ZoneId?>,
    events: MutableState<List<AEvent>?>,
    calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    error.value = null
    try {
        val user = store.current()
        // With no session it stops before any fetch; the finally block still resets loading.
        if (user == null) {
            error.value = "Session invalide"
            return
        }
        // An unknown or malformed time zone string leaves zone null instead of throwing.
        zone.value = runCatching { ZoneId.of(user.timezone) }.getOrNull()
        // A calendar failure only sets error; events are still requested afterwards.
        repository.listCalendars(user.uuid).fold(
            onSuccess = { c ->
                calendars.value = c
                listCan.value =
                    c.associate { cal ->
                        cal.uuid to capsPermit(c.find { it.uuid == cal.uuid }, "affaires.agenda")
                    }
            },
            onFailure = { error.value = it.message ?: "Chargement impossible" },
        )
        // On failure events keep their previous value, and this message replaces any calendar
        // error.
        repository.listAgenda(user.uuid, uuid).fold(
            onSuccess = { events.value = it },
            onFailure = { error.value = it.message ?: "Chargement impossible" },
        )
    } finally {
        loading.value = false
    }
}
