/*
 * Builds the agenda list screen: a header with a sort button, an upcoming/past toggle, a search
 * bar, facet filters, an optional error banner and a pull-to-refresh list grouped by day.
 * AgendaListScreenContent gets all list state as MutableState holders owned by its caller. It
 * writes to those holders from its callbacks, so every child reads and updates the same values. A
 * pull-to-refresh launches refreshAgendaList in the caller's coroutine scope with ApiCacheBypass
 * in its context. AgendaPullContent takes plain values instead and chooses between a spinner, an
 * empty-state banner and the day-grouped rows.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSegmented
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import androidx.compose.ui.graphics.Color
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no list state of its own beyond remembered callbacks. Every value it shows comes from the
 * holders passed in, so writes made here are seen by any other reader of the same holders.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AgendaListScreenContent(
    padding: PaddingValues,
    controls: ListControls,
    scope: CoroutineScope,
    repository: AgendaRepository,
    store: AuthStore,
    past: MutableState<Boolean>,
    items: MutableState<List<AgendaItem>>,
    status: MutableState<String>,
    query: MutableState<String>,
    error: MutableState<String?>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    byDay: List<Pair<LocalDate, List<AgendaItem>>>,
    today: LocalDate,
    primary: Color,
    nav: NavController,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The subtitle follows past.value, so it switches between "Événements passés" and
        // "Événements à venir" as soon as the toggle writes that state.
        KrmPageHeader(
            icon = Icons.Filled.Event,
            title = "Agenda",
            subtitle = if (past.value) "Événements passés" else "Événements à venir",
        ) {
            // The sort button sits in the header's trailing slot and gets the same controls object
            // as the facet bar below it.
            AgendaListSortButton(controls)
        }

        // À venir / Passés
        KrmSegmented(
            options = listOf("next" to "À venir", "past" to "Passés"),
            selected = if (past.value) "past" else "next",
            onSelect = remember(controls) {
                { key: String ->
                    val p = key == "past"
                    // Reselecting the active segment does nothing. For example, tapping "Passés"
                    // while past.value is already true keeps the loaded items, status and query as
                    // they are.
                    if (p != past.value) {
                        past.value = p
                        // Items and status are reset together with the period, so no rows or
                        // status value from the previous period stay in state after the switch.
                        items.value = emptyList()
                        status.value = ""
                        // Changer la portion reset la recherche + les filtres.
                        controls.query = controls.query.clearAll()
                    }
                }
            },
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp),
        )

        // The remembered lambda only stores the typed text in query.value. Any filtering with it
        // depends on whoever reads that state.
        KrmSearchBar(
            query = query.value,
            onQueryChange = remember { { text: String -> query.value = text } },
            modifier = Modifier
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp),
            placeholder = "Rechercher (titre, lieu)…",
        )
        // Seul le groupe « status » reçoit un libellé propre à l'agenda.
        KrmFacetBar(
            controls = controls,
            valueLabel = remember {
                { facet: String, key: String -> if (facet == "status") eventStatusLabel(key) else null }
            },
        )

        // The banner is composed only while error holds a non-null message. Setting error back to
        // null removes it from the column.
        error.value?.let { msg ->
            KrmErrorBanner(msg, Modifier
                .padding(horizontal = KrmTheme.spacing, vertical = 0.dp)
                .padding(bottom = 8.dp))
        }

        // pull-to-refresh : force fraîcheur (bypass cache).
        val onRefresh: () -> Unit = remember(scope, repository, controls, store) {
            {
                // ApiCacheBypass is added to the context of this launch, so refreshAgendaList and
                // the suspending calls it makes run with that element present.
                scope.launch(ApiCacheBypass) {
                    // The holders are passed by reference because the launched coroutine runs
                    // after this lambda returns. It must read and write the current state rather
                    // than values captured at tap time.
                    refreshAgendaList(
                        refreshing, repository, controls, store,
                        loadingMore, items, loading, error, past, query, status, listCan, page, hasMore,
                    )
                }
            }
        }
        // The refresh indicator is driven only by refreshing.value, so it stays visible until
        // something sets that state back to false.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
        // Days, loading and empty rows, then "Charger plus" while more pages remain.
        AgendaListPullToRefreshContent(
            byDay, today, primary, nav, controls, scope, repository, store,
            loading, items, error, past, query, status, hasMore, loadingMore, page, listCan,
        )
        }
    }
}


/**
 * AgendaPullContent — contenu du pull-to-refresh de l'agenda.
 *
 * Les lignes sont groupées par jour via buildAgendaRows ; le tap navigue vers
 * la fiche de l'événement (item.id). key = en-tête "h_<jour>" / carte
 * "ev_<eventid>" ; contentType = "header" / "event".
 */
@Composable
private fun AgendaPullContent(
    byDay: List<Pair<LocalDate, List<AgendaItem>>>,
    today: LocalDate,
    primary: Color,
    nav: NavController,
    controls: ListControls,
    scope: CoroutineScope,
    repository: AgendaRepository,
    store: AuthStore,
    setItems: (List<AgendaItem>) -> Unit,
    setStatus: (String) -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    past: Boolean,
    query: String,
    status: String,
    onHasMore: (Boolean) -> Unit,
    onLoadingMore: (Boolean) -> Unit,
    page: Int,
    setPage: (Int) -> Unit,
    onListCan: (Map<String, Boolean>) -> Unit,
    loading: Boolean,
    items: List<AgendaItem>,
    error: String?,
) {
    Column(Modifier.fillMaxSize()) {
        // The spinner shows only when nothing is loaded yet. Once items exist, a later load keeps
        // the rows visible and uses the bottom indicator instead.
        if (loading && items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(KrmTheme.spacing), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else if (items.isEmpty()) {
            // An empty list with no error shows "Aucun événement.". When error is set, its text
            // replaces that message.
            KrmErrorBanner(error ?: "Aucun événement.", Modifier.padding(KrmTheme.spacing))
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 56.dp)) {
                // buildAgendaRows flattens byDay into header and event rows. Rows and keys are
                // rebuilt each time this scope recomposes.
                val rows = buildAgendaRows(byDay, today)
                // Event keys combine the uuid with the row index, so an event with uuid "a1" at
                // position 4 gets "ev_a1_4", and the same uuid at two positions still yields two
                // keys. Headers use "h_" followed by the LocalDate's string form.
                val rowKeys = rows.mapIndexed { i, r -> if (r is AgendaRow.Header) "h_${r.date}" else "ev_${(r as AgendaRow.Event).item.uuid}_$i" }
                // The key lambda maps a row back to its precomputed key through the first position
                // indexOf finds for it. Headers and events get separate content types so item
                // slots are reused only between rows of the same kind.
                items(
                    items = rows,
                    key = { row -> rowKeys[rows.indexOf(row)] },
                    contentType = { row -> if (row is AgendaRow.Header) "header" else "event" },
                ) { row ->
                    when (row) {
                        is AgendaRow.Header -> AgendaDayHeader(day = row.date, today = today)
                        is AgendaRow.Event -> AgendaRow(
                            row.item,
                            onClick = { nav.navigate("agenda/${row.item.uuid}") },
                            primary = primary,
                        )
                    }
                }
                // Indicateur de chargement en bas de liste.
                item(
                    key = "agenda_more",
                    contentType = 1,
                    content = {
                        if (loading && items.isNotEmpty()) {
                            // This branch is reached only when items is non-empty, so the bottom
                            // spinner shows whenever loading is true. The "agenda_more" item
                            // itself is always present, even when it draws nothing.
                            Box(Modifier.fillMaxSize().padding(KrmTheme.spacing), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        }
                    },
                )
            }
        }
    }
}
