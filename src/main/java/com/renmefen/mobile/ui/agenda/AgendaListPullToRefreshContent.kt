/*
 * Builds the agenda list as a lazy column: one row per day group, then at most one of a first-load
 * spinner or an empty state, and finally a "Charger plus" row for further pages. Every list and
 * flag is passed in as a shared MutableState holder. AgendaLoadMore receives the same holders, so
 * its writes recompose this content directly. Loading the next page runs in the supplied coroutine
 * scope, not during composition.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the pull-to-refresh box: agenda items grouped by day, plus loading, empty and "load more" rows. */
@Composable
internal fun BoxScope.AgendaListPullToRefreshContent(
    byDay: List<Pair<LocalDate, List<AgendaItem>>>,
    today: LocalDate,
    primary: Color,
    nav: NavController,
    lc: ListControls,
    scope: CoroutineScope,
    repo: AgendaRepository,
    store: AuthStore,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    items: androidx.compose.runtime.MutableState<List<AgendaItem>>,
    error: androidx.compose.runtime.MutableState<String?>,
    past: androidx.compose.runtime.MutableState<Boolean>,
    query: androidx.compose.runtime.MutableState<String>,
    status: androidx.compose.runtime.MutableState<String>,
    hasMore: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    page: androidx.compose.runtime.MutableState<Int>,
    listCan: androidx.compose.runtime.MutableState<Map<String, Boolean>>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = KrmTheme.spacing, top = 0.dp, end = KrmTheme.spacing, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        for ((day, events) in byDay) {
            // The key joins the day with its first event's uuid, giving "d-<day>-<uuid>".
            // events.first() throws on an empty list, so every group in byDay must hold at least
            // one event.
            item(key = "d-$day-${events.first().uuid}") {
                // AgendaDayItem returns a content block, which is invoked here with the lazy item
                // scope as its receiver.
                AgendaDayItem(day, today, events, primary, nav)(this)
            }
        }
        // The spinner appears only when nothing is shown yet. Once items exist, a reload leaves
        // the existing rows in place.
        if (loading.value && items.value.isEmpty()) {
            item { KrmLoading() }
        }
        // This test is the opposite of the spinner test on loading, so the two rows never show
        // together. A non-null error also suppresses the empty state.
        if (!loading.value && items.value.isEmpty() && error.value == null) {
            item { AgendaEmptyState(lc, past, query, status) }
        }
        // "Charger plus" row, shown while more pages remain.
        if (hasMore.value && items.value.isNotEmpty()) {
            item {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    when {
                        // While loadingMore is true the button is replaced by a spinner, so it
                        // cannot be tapped again until that flag is cleared.
                        loadingMore.value -> KrmLoading()
                        else -> KrmSecondaryButton(
                            text = "Charger plus",
                            onClick = {
                                scope.launch {
                                    // The loader is launched in the given scope because the click
                                    // handler cannot suspend.
                                    AgendaLoadMore(
                                        page = page, repo = repo, controls = lc, store = store,
                                        loadingMore = loadingMore, items = items,
                                        loading = loading, error = error, past = past,
                                        query = query, status = status, listCan = listCan,
                                        hasMore = hasMore,
                                    )()
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
