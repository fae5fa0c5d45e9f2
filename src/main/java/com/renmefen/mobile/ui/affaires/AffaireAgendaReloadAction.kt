/*
 * Reloads the agenda by passing every argument unchanged to affaireAgendaLoad, so a reload clears
 * error, toggles loading and refetches calendars and events exactly as the first load does.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.time.ZoneId

internal suspend fun affaireAgendaReload(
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
    affaireAgendaLoad(repository, uuid, store, error, zone, events, calendars, listCan, loading)
}
