package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import java.time.ZoneId

/** Lance le chargement de l'agenda de l'affaire. */
internal suspend fun loadAffaireAgenda(
    repository: AffaireFieldRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    zone: MutableState<ZoneId>,
    events: MutableState<List<AEvent>>,
    calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>,
) = affaireAgendaScreenLoad(repository, uuid, store, error, zone, events, calendars, listCan, loading)
