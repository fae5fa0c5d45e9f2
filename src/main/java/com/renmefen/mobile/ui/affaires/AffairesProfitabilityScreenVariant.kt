/*
 * Shows a profitability list of affaires that can be filtered by search text, status chips and a
 * responsable picker, and reloads from the repository whenever a filter or sort value changes. A
 * one-time effect fetches the responsable name-to-id map. A keyed effect waits 250 ms after
 * changes and then calls loadProfitability, which fills items and totals and records any failure
 * message. The summary card is rebuilt from the current items on every recomposition, and
 * pull-to-refresh reruns the same loader in a coroutine that carries ApiCacheBypass.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.navigation.NavController

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.components.KrmEmptyState

/**
 * All filter, sort and result state is held with remember, so it resets when this composable
 * leaves composition.
 */
@Composable
private fun AffairesProfitabilityScreen(
    navController: NavController
) {
    val scope = rememberCoroutineScope()
    val store = remember { AuthStore.get() }
    val repository = remember { AffaireRepository() }

    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var manager by remember { mutableStateOf<String?>(null) }
    var managerPicker by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var items by remember { mutableStateOf<List<ProfitRow>>(emptyList()) }
    var totals by remember { mutableStateOf(ProfitTotals()) }
    var sortOptions by remember { mutableStateOf<List<SortOptionDto>>(emptyList()) }
    var sort by remember { mutableStateOf("margin_pct") }
    var dir by remember { mutableStateOf("asc") }
    // Maps a responsable's display name (the option's etat) to its id. The picker works with
    // names, and the id is looked up only when the request is built.
    var managerIds by remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    // Keyed on Unit, so it runs once per entry into composition. If the options call fails, the
    // map stays empty.
    LaunchedEffect(Unit) {
        val res = AdminRepository().getAffaireOptions(store.getAccessToken())
        managerIds = res.getOrNull()?.data?.chefsList?.associate { it.etat to it.id }.orEmpty()
        sortOptions = repository.getSortOptions(store.getAccessToken()).getOrNull()
            ?.data?.data?.filter { it.filterable }.orEmpty()
    }

    // Sets loading and clears the old error before the call. On success it replaces items and
    // totals. On failure only error is set, so the previous rows stay visible under the banner.
    suspend fun loadProfitability() {
        loading = true
        error = null
        repository.getProfitability(
            store.getAccessToken(),
            query = query.trim(),
            status = status,
            responsableId = manager?.let { managerIds[it] },
            sort = sort,
            dir = dir,
        ).onSuccess {
            items = it.data?.data.orEmpty()
            totals = it.data?.totals ?: ProfitTotals()
        }.onFailure { error = it.message }
        loading = false
    }

    // Any key change cancels the pending delay, so typing "abc" quickly produces one load after
    // the last keystroke instead of three. The effect also runs on first composition, which gives
    // the initial load.
    LaunchedEffect(query, status, manager, sort, dir) {
        // Debounce filter changes before reloading.
        delay(250)
        loadProfitability()
    }

    // Picker choices come from the manager names in the latest totals, with blank names dropped.
    // They can therefore narrow to whatever the last filtered result contained.
    val managers = totals.byManager
        .mapNotNull { entry -> entry.key.takeIf { it.isNotBlank() } }
        .distinct()
    val shown = items
    // Best and top-3 margin picks use only rows with a positive marginPct. They fall back to all
    // rows only when none is positive, e.g. margins of -5 and -2 make -2 the best.
    val positivePool = shown.filter { it.marginPct > 0 }
    val pool = if (positivePool.isNotEmpty()) positivePool else shown
    val summary = ProfitSummary(
        bestMarginClient = pool.maxByOrNull { it.marginPct }?.clientLabel.orEmpty(),
        top3MarginClients = pool.sortedByDescending { it.marginPct }.take(3),
        worstDeficitClient = shown.minByOrNull { it.marginAmount }?.clientLabel.orEmpty(),
        profitableCount = shown.count { it.marginAmount > 0 },
        unprofitableCount = shown.count { it.marginAmount <= 0 },
    )
    Scaffold(containerColor = KrmTheme.pageBackground) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            KrmSearchBar(
                query = query,
                onQueryChange = { query = it },
                modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(top = 10.dp, bottom = 8.dp),
                placeholder = "Rechercher une affaire (code, nom)…",
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                PROFIT_STATUS.forEach { (code, label) ->
                    val selected = status == code
                    // Setting status restarts the debounced load effect above.
                    KrmChip(label, selected, onClick = { status = code })
                }
            }
            // The responsable row is hidden until the loaded totals contain at least one non-blank
            // manager name.
            if (managers.isNotEmpty()) {
                KrmPickerRow(
                    label = "Responsable",
                    value = manager ?: "Tous",
                    modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                    onClick = { managerPicker = true },
                )
            }
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        refreshing = true
                        try {
                            loadProfitability()
                        } finally {
                            refreshing = false
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
            when {
                // The spinner replaces the content only when there are no rows yet. Later reloads
                // keep the existing rows on screen.
                loading && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                // The empty state sits in a scrollable LazyColumn so the pull gesture still
                // reaches PullToRefreshBox.
                shown.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    // The message tells a failed load apart from a successful load that returned
                    // no rows.
                    item { KrmEmptyState("Affaires", if (error != null) "Impossible de charger les données." else "Aucune affaire correspondante.") }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { ProfitabilitySummaryCard(summary) }
                    item {
                        // Receives every row; any limit on how many rows are drawn is left to
                        // ProfitabilityChartCard.
                        ProfitabilityChartCard(
                            title = "Ranking du bénéfice / déficit par client",
                            subtitle = "Les 8 premiers résultats sont affichés ici selon le tri actif.",
                            rows = shown,
                        )
                    }
                    // Rows are keyed by id so they keep their identity across reloads. Ids must be
                    // unique within shown.
                    items(shown, key = { it.id }) { item ->
                        ProfitabilityRow(item) { id -> navController.navigate("customers/$id") }
                    }
                }
            }
            }
        }
    }

    // The leading null option is labelled "Tous" and clears the filter. Any selection updates
    // manager, which restarts the load effect.
    if (managerPicker) {
        PickerDialog(
            title = "Responsable",
            options = listOf(null) + managers,
            selected = manager,
            label = { it ?: "Tous" },
            onDismiss = { managerPicker = false },
            onSelect = {
                manager = it
                managerPicker = false
            },
        )
    }
}
