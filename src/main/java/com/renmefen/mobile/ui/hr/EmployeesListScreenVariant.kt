/*
 * Shows the HR employee list as a server-paginated, searchable screen. A local suspend load
 * function fetches one page through HrRepository and either replaces the list or appends to it. On
 * a fresh load it also passes facets, sort options and meta to the list controls. Three effects
 * drive loading: an initial fetch, a refetch whenever the controls' query changes, and a loop that
 * appends pages while hasMore holds. Typed search text stays in pendingQuery and is copied into
 * query only when a search is submitted.
 */
package com.renmefen.mobile.ui.hr

import com.renmefen.mobile.ui.messaging.initials

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@Composable
fun EmployeesListScreen(
    store: AuthStore,
    nav: NavController,
    onDrawer: () -> Unit,
    hrOk: Boolean,
    hrError: String?,
) {
    // When store.client is null, repo is null and load returns before changing any state, so
    // loading keeps its initial true.
    val repo = remember(store) { store.client?.let { HrRepository(it) } }
    var items by remember { mutableStateOf<List<EmployeeItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var pendingQuery by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var total by remember { mutableStateOf<Int?>(null) }
    val controls = rememberListControls()
    val scope = rememberCoroutineScope()

    // Fetches one page; with append the new items are merged into the list, dropping duplicate uuids.
    suspend fun load(target: Int = 1, append: Boolean = false) {
        val r = repo ?: return
        // A replacing load shows the full-screen loader only when the list is empty, so a refresh
        // or sort change over 20 visible rows keeps those rows on screen.
        if (append) loadingMore = true else loading = items.isEmpty()
        error = null
        try {
            // A blank search is sent as null rather than as an empty string.
            val pq = query.takeIf { it.isNotBlank() }
            val res = r.employees(pq, page = target, extra = controls.query.toParams())
            val merged = res.items.orEmpty()
            // distinctBy keeps the first copy, so 20 existing rows plus a page of 20 that repeats
            // 2 uuids gives 38.
            items = if (append) (items + merged).distinctBy { it.uuid } else merged
            // Facets and sort options come only from first-page loads, so appended pages do not
            // reset the panel.
            if (!append) controls.absorb(res.facets, res.sortOptions, res.meta, res.summary)
            // Without meta the requested page number is kept and hasMore becomes false, which
            // stops the append loop.
            page = res.meta?.currentPage ?: target
            hasMore = res.meta?.hasMore ?: false
            total = res.meta?.total
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled fetch is not shown as an error.
            if (e is CancellationException) throw e
            error = store.errorText(e)
        } finally {
            loading = false
            loadingMore = false
        }
    }

    LaunchedEffect(repo) { load(1) }
    // Server-driven: any change to the sort/table query triggers a fresh fetch (first page).
    // drop(1) skips the initial emission — LaunchedEffect(repo) already loaded the default query.
    LaunchedEffect(repo) { snapshotFlow { controls.query }.drop(1).collect { load(1) } }
    // Keys change as the page advances and items grow, so this reruns after every page and keeps
    // fetching until hasMore turns false.
    LaunchedEffect(hasMore, page, items.size) {
        // The loadingMore check keeps a second append from starting while one is in flight.
        if (items.isNotEmpty() && hasMore && !loadingMore) load(page + 1, append = true)
    }

    // The FAB count falls back to the loaded row count when the server gives no total. Without
    // hrOk, both adding and row taps are switched off.
    ModuleScaffold(
        title = "Employees",
        nav = nav,
        onDrawer = onDrawer,
        loading = loading,
        error = error,
        onRetry = { scope.launch { load(1) } },
        refreshing = refreshing,
        onRefresh = { refreshing = true; scope.launch { load(1); refreshing = false } },
        fab = {
            ListFabStack(
                items.size,
                total ?: items.size,
                add = if (hrOk) ({ nav.navigate(Route.AddEmployee.path) }) else null,
            )
        },
        searchBar = {
            ListSearchBar(
                query = pendingQuery,
                onQueryChange = { pendingQuery = it },
                onSearch = { query = pendingQuery; page = 1; scope.launch { load(1) } },
            )
        },
        controls = { inSearch ->
            ListControlsPanel(controls, facetTitle = "Department", inSearch = inSearch)
        },
    ) { state ->
        ServerPaginatedColumn(
            loading = state.loading, loadingMore = state.loadingMore, items = items, empty = { PlaceHolder("No employees.") },
            hasMore = hasMore, total = total, onLoadMore = { load(page + 1, append = true) },
            keyOf = { it.uuid }, modifier = state.modifier,
        ) { emp ->
            val sub = listOfNotNull(emp.number, emp.department).joinToString(" · ")
            // The accent is keyed on the employee number, or on the uuid when there is none.
            StaffRow("${emp.firstName} ${emp.lastName}".initials(), accountAccent(emp.number ?: emp.uuid),
                "${emp.firstName} ${emp.lastName}", sub,
                onClick = if (hrOk) ({ nav.navigate(Route.EmployeeDetail.create(emp.uuid)) }) else null)
        }
    }
}
