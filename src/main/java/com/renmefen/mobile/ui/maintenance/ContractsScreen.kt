/*
 * Shows a paginated, filterable list of maintenance contracts fetched through a repository built
 * on the current session. A local load function requests one page. It either replaces the list or
 * merges into it, then updates paging, status counts, sort options and list permissions. It runs
 * on start, on status, sort, search or "mine" changes, on pull-to-refresh, and when the list's end
 * item is composed. With the wave2 capability, search and the "mine" scope go to the server.
 * Otherwise search runs client-side over loaded items, and status is always re-filtered locally.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This is a getter, so KrmEnums.options is called again on each access, with the status domain and
 * a fallback list. The empty value is the "no status filter" entry.
 */
private val STATUS_FILTERS: List<Pair<String, String>>
    get() = KrmEnums.options(
        "maintenance_contract_status",
        listOf("" to "Tous", "active" to "Actifs", "draft" to "Brouillons", "suspended" to "Suspendus", "expired" to "Expirés", "terminated" to "Résiliés"),
    )

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MaintenanceContractsScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever the session object changes and is null without a session.
    // In that case load returns at once and nothing is fetched.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }

    var items by remember { mutableStateOf<List<MaintContractDto>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // page and lastPage both start at 1, so no next-page trigger is composed until a response
    // reports a higher last page.
    var page by remember { mutableStateOf(1) }
    var lastPage by remember { mutableStateOf(1) }
    // sortKey is what the next request asks for; appliedSort is what the server last reported.
    // Each successful load copies appliedSort back into sortKey.
    var sortKey by remember { mutableStateOf<String?>(null) }
    var appliedSort by remember { mutableStateOf<String?>(null) }
    var sortOptions by remember { mutableStateOf<List<SortOptionDto>>(emptyList()) }
    var sortMenu by remember { mutableStateOf(false) }
    // Counts per status
    var counts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }

    // Read on every recomposition, so the server-side versus client-side search behaviour follows
    // the store's current capabilities.
    val wave2 = store.hasCapability("maintenance.wave2")

    // « Mes contrats » technician scope
    var mine by remember { mutableStateOf(false) }

    // Scanner QR
    var scanning by remember { mutableStateOf(false) }
    var scannedCode by remember { mutableStateOf<String?>(null) }
    var scanError by remember { mutableStateOf<String?>(null) }
    val scanContext = LocalContext.current

    // Server-authoritative record actions
    var listCan by remember { mutableStateOf<Map<String, Boolean>?>(null) }

    // New contract sheet
    var creating by remember { mutableStateOf(false) }

    // With the defaults, this fetches page 1 and replaces the list. With append = true, it fetches
    // target and merges it into the loaded items.
    suspend fun load(target: Int = 1, append: Boolean = false) {
        val r = repo ?: return
        // The full loading state is only shown when nothing is loaded yet, so a reload of a
        // populated list keeps its rows visible.
        if (append) loadingMore = true else loading = items.isEmpty()
        error = null
        // Captured before suspending so a status chip change made during the request can be
        // detected afterwards.
        val reqStatus = status
        try {
            // Blank search text and the empty status both become null, so those filters are left
            // out of the request.
            val res = r.contracts(
                target,
                if (wave2) query.trim().ifBlank { null } else null,
                status.ifEmpty { null },
                sortKey,
                assigned = if (wave2 && mine) "me" else null,
            )
            // A page requested for another status filter is dropped.
            if (append && status != reqStatus) { loadingMore = false; return }
            // A missing items array counts as an empty page. For an append, distinctBy keeps first
            // occurrences: loaded A,B plus fetched B,C gives A,B,C.
            val fetched = res.items ?: emptyList()
            // Appended pages may overlap the already loaded ones.
            items = if (append) (items + fetched).distinctBy { it.uuid } else fetched
            // Per-status counts are only meaningful on an unfiltered result.
            if (status.isEmpty() && (!wave2 || query.isBlank())) {
                // Counts cover only the pages loaded so far, and a null status is grouped under
                // "". Example: statuses active, active, draft give {active=2, draft=1}.
                counts = items.groupingBy { it.status ?: "" }.eachCount()
            }
            // Without meta, both fall back to target, which makes page equal lastPage and stops
            // further paging.
            page = res.meta?.currentPage ?: target
            lastPage = res.meta?.lastPage ?: target
            // Previous sort options are kept when the response has none or an empty list.
            res.sortOptions?.takeIf { it.isNotEmpty() }?.let { sortOptions = it }
            appliedSort = res.appliedSort
            res.can?.let { listCan = it }
            // If the server reports no applied sort, sortKey is reset to null for later requests.
            sortKey = res.appliedSort
        } catch (e: CancellationException) {
            // Cancellation clears loadingMore so the paging trigger can retry, then rethrows.
            // loading is not reset here.
            if (append) loadingMore = false
            throw e
        } catch (e: Exception) {
            // Other failures surface in the error banner and leave the current items untouched.
            error = store.errorText(e)
        }
        // Reached after success or a handled error, never after cancellation.
        loading = false; loadingMore = false
    }

    // Initial fetch, repeated whenever the repository instance changes.
    LaunchedEffect(repo) { load() }

    // Search and « Mes contrats » changes re-query the server (debounced while typing).
    var firstQuery by remember { mutableStateOf(true) }
    LaunchedEffect(query, mine) {
        if (!wave2) return@LaunchedEffect // legacy: Kotlin-side filtering suffices
        // The first run is skipped because the repo effect already loads page 1. Without wave2 the
        // flag is never consumed.
        if (firstQuery) { firstQuery = false; return@LaunchedEffect }
        // A new keystroke restarts this effect and cancels the pending delay. Clearing the search
        // or toggling "mine" with an empty query reloads without waiting.
        if (query.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }
    // Without wave2 the search is applied client-side only.
    val filtered = remember(items, query, status) { items.filter { (status.isEmpty() || it.status == status) && (wave2 || it.matches(query)) } }

    KrmScaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Subtitle example: 12 loaded items with counts {active=5} gives "12 contrat(s) · 5
            // actif(s)". The " · " part is dropped when there is no active count.
            KrmPageHeader(
                Icons.Filled.Build, "Maintenance",
                if (loading) "Contrats de maintenance" else if (items.isEmpty()) "Aucun contrat" else "${items.size} contrat(s)" + (counts["active"]?.let { " · $it actif(s)" } ?: ""),
            ) {
                // The sort button only appears once a response has supplied sort options.
                if (sortOptions.isNotEmpty()) {
                    Box {
                        IconButton(onClick = { sortMenu = true }) { Icon(Icons.Filled.Sort, "Trier") }
                        DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                            sortOptions.forEach { opt ->
                                DropdownMenuItem(
                                    text = { Text(opt.label ?: opt.key) },
                                    onClick = {
                                        sortMenu = false
                                        if (opt.key != appliedSort) { sortKey = opt.key; scope.launch { load() } }
                                    },
                                )
                            }
                        }
                    }
                }
                if (wave2) {
                    // Opening the scanner clears any previous code and error held for the dialog.
                    IconButton(onClick = { scanning = true; scannedCode = null; scanError = null }) {
                        Icon(Icons.Filled.QrCodeScanner, "Scanner QR")
                    }
                }
                IconButton(onClick = { creating = true }) { Icon(Icons.Filled.Add, "Nouveau contrat") }
            }
            if (creating) {
                // After a contract is created, the list reloads in the background and the app
                // navigates to the new contract's detail route.
                MaintContractFormSheet(repo, { creating = false }) { created ->
                    scope.launch { load() }; nav.navigate("maintenance/contract/" + created.uuid)
                }
            }
            KrmSearchBar(query, { query = it }, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp), "Rechercher (référence, nom, client, site)…")
            if (scanning) {
                MaintScanDialog(
                    repo,
                    { scanning = false; scannedCode = null; scanError = null },
                    scannedCode,
                    scanError,
                ) { res ->
                    scanning = false
                    // The dialog always closes, but navigation only happens when the result
                    // carries an element uuid.
                    res.element?.uuid?.let { nav.navigate("maintenance/element/$it") }
                }
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (wave2) {
                    // Toggling this changes a key of the search effect, which reloads from page 1
                    // when wave2 is set.
                    KrmChip("Mes contrats", mine) { mine = !mine }
                }
                // Archives need the capability plus delete or manage rights.
                if (store.hasCapability("maintenance.archives") &&
                    (store.can("maintenance.delete") || store.can("maintenance.manage"))) {
                    // This chip is never shown as selected; it only navigates.
                    KrmChip("Archives", false) { nav.navigate("maintenance_archives") }
                }
                // Status chips without contracts are hidden unless selected.
                STATUS_FILTERS.forEach { (value, label) ->
                    if (value.isNotEmpty() && (counts[value] ?: 0) <= 0 && status != value) return@forEach
                    val formatted = if (value.isNotEmpty()) "$label (${counts[value] ?: 0})" else label
                    // Tapping the selected chip does nothing. A change reloads page 1, and an
                    // append still in flight for the old status is then dropped by load.
                    KrmChip(formatted, status == value) { if (status != value) { status = value; scope.launch { load() } } }
                }
            }
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

            // The ApiCacheBypass context element is passed to this coroutine. refreshing drives
            // the pull indicator around the load.
            PullToRefreshBox(refreshing, { scope.launch(ApiCacheBypass) { refreshing = true; load(); refreshing = false } }, Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    items(filtered) { c -> ContractRow(c) { nav.navigate("maintenance/contract/" + c.uuid) } }
                    if (page < lastPage) {
                        // This effect is keyed on page, so each newly reached page re-arms it. It
                        // is skipped while an append is already running.
                        item { LaunchedEffect(page) { if (!loadingMore) load(page + 1, append = true) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun ContractRow(c: MaintContractDto, onClick: () -> Unit) {
    // Renders one contract: icon tile, title, a combined subtitle line, an optional next-visit
    // line, status badge and chevron.
    val primary = krmPrimary
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(primary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Build, null, Modifier.size(18.dp), tint = primary)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(c.title, style = KrmTheme.font(15, FontWeight.SemiBold), maxLines = 2, overflow = TextOverflow.Ellipsis, color = KrmTheme.Gray.g900)
            // The reference is hidden when blank or when it repeats the title.
            val ref = c.reference?.takeIf { it.isNotBlank() }?.takeIf { it != c.title }
            val tech = c.assignedToName?.takeIf { it.isNotBlank() }?.let { "tech. $it" }
            // Null parts are skipped. Example: reference "C-1", no subtitle and a technician name
            // give "C-1 · tech. " followed by that name.
            val sub = listOfNotNull(ref, c.subtitle, tech).joinToString(" · ")
            if (sub.isNotBlank()) Text(sub, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The ISO field is preferred. When fmtDate yields null, the whole next-visit line is
            // omitted.
            fmtDate(c.nextVisitAtIso ?: c.nextVisitAt)?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Filled.Event, null, Modifier.size(13.dp), tint = KrmTheme.Gray.g400)
                    Text("Prochaine visite : $it", style = KrmTheme.font(12), color = KrmTheme.Gray.g600, maxLines = 1)
                }
            }
        }
        // The badge resolves its label through the same status domain used by the filter chips.
        KrmBadge(c.status, domain = "maintenance_contract_status")
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
}
