/*
 * Renders the body of the interventions list screen as a Compose column: header, search bar, facet
 * bar or fallback status chips, summary strip, error banner and a pull-to-refresh area holding the
 * list. All list state lives in MutableState handles supplied by the caller. This class reads them
 * to draw the screen and writes query, status and items directly from user input. It passes the
 * same handles to refreshInterventions and InterventionsListContent, so all three read and write
 * one shared set of state.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSummaryStrip
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold body of the interventions list: header, search, filters, summary,
 * error banner and the pull-to-refresh list.
 */
internal class InterventionsListScreenContent(
    private val shown: List<InterventionRow>,
    private val controls: ListControls,
    private val scope: CoroutineScope,
    private val repo: InterventionRepository,
    private val store: AuthStore,
    private val loading: MutableState<Boolean>,
    private val total: MutableState<Int?>,
    private val query: MutableState<String>,
    private val status: MutableState<String>,
    private val items: MutableState<List<InterventionRow>>,
    private val error: MutableState<String?>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val listCan: MutableState<Map<String, Boolean>>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val nav: NavController,
    private val canCreate: Boolean,
) {
    /**
     * Takes the scaffold's inner padding. Because it reads the state values while composing, any
     * write to loading, total, error, refreshing, query or status recomposes it.
     */
    @Composable operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            KrmPageHeader(
                Icons.Filled.Build,
                "Interventions",
                when {
                    // Loading takes precedence over the empty check, so an empty list reads
                    // "Aucune intervention" only once loading is false.
                    loading.value -> "Terrain & maintenance"
                    // The count prefers the server total over the shown rows and adds "s" when
                    // that number exceeds 1. For example, total null with 3 shown rows gives "3
                    // interventions", while total 1 gives "1 intervention".
                    shown.isEmpty() -> "Aucune intervention"
                    else -> "${total.value ?: shown.size} intervention${if ((total.value ?: shown.size) > 1) "s" else ""}"
                },
                actions = { KrmSortMenuButton(controls) },
            )
            // Each change writes query.value immediately; nothing here waits or filters before
            // storing the text.
            KrmSearchBar(
                query.value,
                { query.value = it },
                Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                "Référence, titre ou client…",
            )
            // The facet bar and the fallback chips depend on separate flags, so either, both or
            // neither may appear.
            if (controls.serverDriven) {
                KrmFacetBar(controls)
            }
            // Status fallback chips when server-driven facets aren't shown
            if (controls.showFallback) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing, vertical = 0.dp).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each filter entry is destructured into the value compared against
                    // status.value and the label shown on the chip.
                    INTERVENTION_STATUS_FILTERS.forEach { (value, label) ->
                        val sel = status.value == value
                        // The click acts only when a different status is chosen, so tapping the
                        // selected chip keeps the current items. Otherwise it empties items before
                        // setting status, so rows from the previous status are not shown under the
                        // new filter.
                        KrmChip(label = label, selected = sel,
                            onClick = { if (status.value != value) { items.value = emptyList(); status.value = value } })
                    }
                }
            }
            // At-a-glance summary above the results
            KrmSummaryStrip(controls.summary)
            // Error banner while an error is set
            error.value?.let { msg ->
                KrmErrorBanner(msg, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
            }
            // The refresh coroutine runs with ApiCacheBypass in its context and receives the
            // refreshing handle, which the box reads to show its indicator.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = { scope.launch(ApiCacheBypass) { refreshInterventions(refreshing, repo, controls, store, loadingMore, items, loading, error, status, query, listCan, page, lastPage, total) } },
                modifier = Modifier.fillMaxSize(),
            ) {
                // A new InterventionsListContent is built on each recomposition from the same
                // state handles. Its invoke() runs with that instance as receiver.
                with(InterventionsListContent(shown, nav, controls, canCreate, scope, repo, store, loading, error, query, status,
                    page, lastPage, loadingMore, items, listCan, total)) { invoke() }
            }
        }
    }
}
