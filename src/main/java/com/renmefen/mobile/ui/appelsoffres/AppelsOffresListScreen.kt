/*
 * Shows a filterable, paginated list of appels d'offres and lets the user create, export and open
 * them. Query, status filter, archive and "mine" toggles live in remembered Compose state, and a
 * LaunchedEffect keyed on them calls the local load function, which fetches a page from the
 * repository and stores items, permissions, facets and paging meta. Status facets from the first
 * page build the filter tabs, ordered by AO_STATUS_ORDER, and their counts give the "Tous" and "En
 * cours" totals. Export walks every page with the same filters and shares a CSV, and AoRow draws
 * each item.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.CsvExport
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.documents.docFmtDate
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.shell.priorityColor
import com.renmefen.mobile.ui.projects.priorityLabelFr
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sentinel filter keys: load and export send no status for FILTER_ALL, the comma-joined
 * AO_OPEN_STATUSES for FILTER_OPEN, and any other filter value as a single status.
 */
internal const val FILTER_ALL = ""
internal const val FILTER_OPEN = "__open__"

/**
 * Sort menu options used only while the list controls hold no server-provided sort options;
 * "remise" is also the default sort key further down.
 */
internal val FALLBACK_SORTS: List<SortOptionDto> = listOf(
    SortOptionDto("remise", "Date de remise"),
    SortOptionDto("code", "Code"),
    SortOptionDto("name", "Nom"),
    SortOptionDto("budget", "Budget"),
    SortOptionDto("recu", "Reçu le"),
)

/** Liste des appels d'offres : onglets statut dynamiques (facets), recherche
 *  avec délai, tri, pagination, création, archivage, export CSV. */
@Composable
fun AppelsOffresListScreen(nav: NavController) {
    val auth = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session changes and is null without a session, in
    // which case load and export return at once.
    val repo = remember(auth.session) { auth.session?.let { AppelOffreRepository(it) } }
    var items by remember { mutableStateOf<List<AoItem>>(emptyList()) }
    val lc = rememberListControls(emptyArray())
    // The server's "status" facet list stays empty until the first non-append load passes facets
    // to lc.absorb.
    val filterProvided = lc.facets?.get("status") ?: emptyList()

    // These values are kept both as state objects and as delegated vars because the state objects
    // are handed to AppelsOffresHeaderActions; a write there to query, filter, archived or mine
    // restarts the LaunchedEffect below.
    val queryState = remember { mutableStateOf("") }; var query by queryState
    val filterState = remember { mutableStateOf(FILTER_OPEN) }; var filter by filterState   // défaut : en cours
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var total by remember { mutableStateOf<Int?>(null) }
    // Starts true so the first frame shows a loading state before any request has finished.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val mineState = remember { mutableStateOf(false) }; var mine by mineState
    val archivedState = remember { mutableStateOf(false) }; var archived by archivedState
    val creatingState = remember { mutableStateOf(false) }; var creating by creatingState
    var listCan by remember { mutableStateOf<Map<String, Boolean>?>(null) }
    // Recomputed on every recomposition, so it follows listCan as soon as a first-page response
    // replaces it.
    val canCreate = CanRule.resolve(listCan, "create", auth.can("affaires.create"))

    // With append false the page replaces the list; with append true it is added to it. The full
    // loading state is shown only when the list is empty, so a reload of a populated list keeps
    // its rows visible.
    suspend fun load(target: Int = 1, append: Boolean = false) {
        val r = repo ?: return
        when {
            append -> loadingMore = true
            else -> loading = items.isEmpty()
        }
        error = null
        try {
            val status = when (filter) {
                FILTER_ALL -> null
                FILTER_OPEN -> AO_OPEN_STATUSES.joinToString(",")
                else -> filter
            }
            val result = r.list(
                search = query.takeIf { it.isNotBlank() }, status = status,
                page = target, showArchived = archived,
                managerId = if (mine) auth.userId else null,
                extra = lc.params(),
            )
            val merged = result.items ?: emptyList()
            // Appending drops repeated uuids, e.g. loaded [a, b] plus a page [b, c] gives [a, b,
            // c], so overlapping pages never duplicate rows.
            items = if (append) (items + merged).distinctBy { it.uuid } else merged
            // Permissions, facets, sort options and summary are taken from first-page responses
            // only; loading more pages leaves them as they were.
            if (!append) listCan = result.can
            if (!append) lc.absorb(result.facets, result.sortOptions, result.meta, result.summary)
            val meta = result.meta
            page = meta?.currentPage ?: target
            // The server's hasMore wins; otherwise lastPage is compared with currentPage, each
            // defaulting to the requested page. E.g. lastPage 3 and currentPage 2 gives true, and
            // a missing meta gives target > target, which is false.
            hasMore = meta?.hasMore ?: ((meta?.lastPage ?: target) > (meta?.currentPage ?: target))
            total = meta?.total
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = auth.errorText(e)
        }
        loading = false
        loadingMore = false
    }

    // Any key change cancels the running block and starts a new one; the delay applies only while
    // the query is non-empty, so each keystroke restarts the wait and clearing the search reloads
    // immediately. lc.query covers sort changes.
    LaunchedEffect(repo, filter, lc.query, query, mine, archived) {
        if (query.isNotEmpty()) delay(auth.runtime.searchDebounce)
        load()
    }

    val context = LocalContext.current
    val exportingState = remember { mutableStateOf(false) }; var exporting by exportingState

    val ordered = remember(filterProvided) {
        // Statuses missing from AO_STATUS_ORDER get index 99 and land after the known ones;
        // sortedBy is stable, so they keep the server's order among themselves.
        filterProvided.sortedBy { AO_STATUS_ORDER.indexOf(it.key).let { i -> if (i < 0) 99 else i } }
    }
    // Missing facet counts count as 0 in both totals.
    val openCount = filterProvided.filter { it.key in AO_OPEN_STATUSES }.sumOf { it.count ?: 0 }
    val allCount = filterProvided.sumOf { it.count ?: 0 }
    val sorts = lc.sortOptions.ifEmpty { FALLBACK_SORTS }
    // The user's chosen sort wins, then the sort the server reports as applied, then "remise".
    val currentSort = lc.query.sortKey ?: lc.appliedSort?.key ?: "remise"

    // Does nothing while an export is running, so repeated taps cannot start parallel exports.
    fun export() {
        val r = repo ?: return
        if (exporting) return
        scope.launch {
            exporting = true
            error = null
            try {
                val status = when (filter) {
                    FILTER_ALL -> null
                    FILTER_OPEN -> AO_OPEN_STATUSES.joinToString(",")
                    else -> filter
                }
                // Each page yields its items plus a has-more flag computed by the same rule as
                // load, which CsvExport.allPages uses to decide whether to fetch page p + 1.
                val rows = CsvExport.allPages { p ->
                    r.list(
                        search = query.takeIf { it.isNotBlank() }, status = status,
                        page = p, showArchived = archived,
                        managerId = if (mine) auth.userId else null,
                        extra = lc.params(),
                    ).let { (it.items ?: emptyList()) to (it.meta?.hasMore ?: ((it.meta?.lastPage ?: p) > (it.meta?.currentPage ?: p))) }
                }
                // With no rows nothing is shared and the message is shown through the list's error
                // slot.
                if (rows.isEmpty()) {
                    error = "Aucun appel d'offres à exporter avec ces filtres."
                } else {
                    // Each row lists twelve values in the same order as the twelve headers; nulls
                    // become empty strings, and a missing statusLabel falls back to aoStatusLabel.
                    CsvExport.share(
                        context, "appels-offres",
                        CsvExport.build(
                            listOf(
                                "Code", "Objet", "Statut", "Priorité", "Client", "Ville",
                                "Responsable", "Référence AO", "Reçu le", "Remise", "Budget", "Devise",
                            ),
                            rows.map { a ->
                                listOf(
                                    a.code, a.name, a.statusLabel ?: aoStatusLabel(a.status),
                                    a.priority?.let { priorityLabelFr(it) }, a.customer?.name,
                                    a.city, a.managerName, a.aoReference,
                                    CsvExport.date(a.dateReception), CsvExport.date(a.dateRemise),
                                    CsvExport.money(a.budget), a.currency,
                                )
                            }.map { r -> r.map { it.orEmpty() } },
                        ),
                    )
                }
            } catch (e: Exception) {
                error = auth.errorText(e)
            }
            // Reached after both success and failure, so the export button is re-enabled either
            // way.
            exporting = false
        }
    }

    KrmScaffold { padding ->
        val late = items.count { aoClose(it.dateRemise) == AoClose.LATE }
        // Unlike openCount, which comes from server facets, late and hot count only the rows
        // loaded so far, so they can grow as more pages load.
        val hot = items.count { it.priority == "high" || it.priority == "urgent" }
        ListScreenScaffold(
            title = "Appels d'offres",
            search = ListSearch(query, "Code, objet, client, référence AO…") { query = it },
            onCreate = if (canCreate) { { creating = true } } else null,
            pad = padding,
            actions = repo?.let { r -> { AppelsOffresHeaderActions(canCreate, auth, nav, r, scope, lc, context, creatingState, exportingState, errorState, filterState, queryState, archivedState, mineState) } },
            can = listCan,
            facets = mine, onFacetsChange = { mine = it },
            filters = ListFilter(
                selectedKey = filter,
                tabs = buildList {
                    // Tabs are "Tous", then "En cours", then one tab per status facet in the
                    // sorted order, each showing its facet count.
                    add(ListTab(FILTER_ALL, "Tous", allCount))
                    add(ListTab(FILTER_OPEN, "En cours", openCount))
                    ordered.forEach {
                        add(ListTab(it.key, aoStatusLabel(it.key), it.count))
                    }
                },
                onSelect = { filter = it },
                archived = archived, onArchivedChange = { archived = it },
            ),
            sort = ListSortMenu(
                options = sorts, currentKey = currentSort,
                defaultKey = "remise", onSelect = { lc.query = lc.query.sortBy(it, lc.appliedSort) },
                onExport = { export() }, exporting = exporting,
            ),
            summary = ListSummary("cockpit", "appel_offre_priority") {
                // The first mini stat uses the facet-based open total; the other two use the
                // counts over loaded rows computed above.
                listOf(
                    MiniStat("En cours", openCount, KrmTheme.info),
                    MiniStat("Prioritaires", hot, KrmTheme.danger),
                    MiniStat("Échéance dépassée", late, KrmTheme.warning),
                )
            },
            list = ListStateSpec(
                itemCount = items.size, loading = loading, error = error,
                emptyState = items.isEmpty() && error == null,
                emptyTitle = "Aucun appel d'offres.",
                onRetry = { scope.launch { load(1, false) } },
                refreshing = refreshing,
                onRefresh = { scope.launch { refreshing = true; load(1, false); refreshing = false } },
                hasMore = hasMore, loadingMore = loadingMore,
                onLoadMore = { scope.launch { load(page + 1, true) } },
            ),
        ) { idx ->
            val a = items[idx]
            // Opens the detail route for the tapped item, addressed by its uuid.
            AoRow(a) { nav.navigate("appels_offres/${a.uuid}") }
        }
    }

    // The creation sheet sits outside the scaffold and, on success, closes itself and opens the
    // new record's detail route.
    if (creating) AoHeaderSheet(
        onDismiss = { creating = false },
        onCreated = { d -> creating = false; nav.navigate("appels_offres/${d.uuid}") },
    )
}

/**
 * Draws one row: a tinted icon tile, a weighted text column with title, optional subtitle, status
 * badge and due-date pill, then a trailing column with budget, remise date and a priority label,
 * and a chevron.
 */
@Composable
fun AoRow(a: AoItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(KrmTheme.info.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.FactCheck, null, Modifier.size(20.dp), tint = KrmTheme.info)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(a.title, color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            a.subtitle?.let {
                Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The server's status label is shown when present, else the local label from
                // aoStatusLabel.
                KrmBadge(a.status, a.statusLabel ?: aoStatusLabel(a.status), domain = "appel_offre_status", key = aoStatusKey(a.status))
                AoEcheancePill(a.dateRemise, a.open)
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            a.budget?.let {
                // Shows an empty text when the amount cannot be formatted.
                Text(docFmtMoney(it, a.currency) ?: "",
                    color = KrmTheme.Gray.g700, style = KrmTheme.font(12.5, FontWeight.SemiBold), maxLines = 1)
            }
            docFmtDate(a.dateRemise)?.let {
                Text("Remise $it", color = KrmTheme.Gray.g500, style = KrmTheme.font(11), maxLines = 1)
            }
            // Only "high" and "urgent" priorities appear here, labelled by priorityLabelFr or by
            // the raw key when it returns null.
            a.priority?.takeIf { it == "high" || it == "urgent" }?.let {
                Text(priorityLabelFr(it) ?: it, color = priorityColor(it),
                    style = KrmTheme.font(11, FontWeight.SemiBold), maxLines = 1)
            }
        }
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
}
