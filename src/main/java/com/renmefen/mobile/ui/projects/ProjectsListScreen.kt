/*
 * Shows the project list with a search field, filter chips, server facets and sort, paged cards,
 * and a quick-create dialog. ProjectsListScreen keeps every piece of list state in remembered
 * MutableStates and passes them to loadProjectsList, which fetches page 1 whenever a search or
 * filter input changes. Pull-to-refresh hands the same states to refreshProjectsList, and the
 * load-more footer fetches the next page inline. The response's facets, sort options and meta go
 * back into ListControls through absorb, and the create permission comes from the response or the
 * store. ProjectCreateDialog is shown while creatingProjectState is true and opens the new
 * project's detail route.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmLoadMore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSoftChip
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Tris proposés quand la liste n'en fournit pas. */
val PROJECT_FALLBACK_SORTS = listOf(
    SortOptionDto("updated_at", "Mis à jour"),
    SortOptionDto("name", "Nom"),
    SortOptionDto("end_date", "Échéance"),
    SortOptionDto("progress", "Avancement"),
)

/** Liste des projets : recherche, filtres serveur (statut, priorité), tri, mes projets, archivés, pagination. */
@Composable
fun ProjectsListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // The repository is rebuilt whenever store.session changes; with no session the screen returns
    // early and draws nothing.
    val repo = remember(store.session) { store.session?.let(::ProjectRepository) } ?: return
    // Status and priority are the facet keys; only the first selected value of each is sent to
    // repo.list.
    val controls = rememberListControls(arrayOf("status", "priority"))
    val itemsState = remember { mutableStateOf<List<ProjectItem>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }
    val loadingMoreState = remember { mutableStateOf(false) }
    val refreshingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val queryState = remember { mutableStateOf("") }
    // Customer filter as (uuid, display name): the first goes to repo.list as customerId and the
    // second labels the removable chip; null to null means no customer filter.
    val customerState = remember { mutableStateOf<Pair<String?, String?>>(null to null) }
    val mineState = remember { mutableStateOf(false) }
    val archivedState = remember { mutableStateOf(false) }
    val canCreateProjectState = remember { mutableStateOf(false) }
    val creatingProjectState = remember { mutableStateOf(false) }
    // Last page loaded; load-more requests pageState + 1 and increments it only once the result is
    // kept.
    val pageState = remember { mutableStateOf(1) }
    val hasMoreState = remember { mutableStateOf(false) }
    val totalState = remember { mutableStateOf(0) }

    // Any change to these keys cancels the running load and starts a new page-1 load, so typing in
    // the search field or toggling a chip resets the list and the page counter.
    LaunchedEffect(repo, controls.query, queryState.value, customerState.value, mineState.value, archivedState.value) {
        loadProjectsList(repo, store, controls, loadingMoreState, itemsState, loadingState, errorState, queryState, customerState,
            mineState, archivedState, canCreateProjectState, pageState, hasMoreState, totalState)
    }
    val actions = ProjectsListFilterActions(controls, canCreateProjectState, creatingProjectState)
    KrmScaffold(title = "Projets", actions = { with(actions) { Actions() } }) { pad ->
        PullToRefreshBox(isRefreshing = refreshingState.value, onRefresh = {
            scope.launch(ApiCacheBypass) {
                // Runs in a coroutine launched with ApiCacheBypass in its context; refreshingState
                // drives the pull indicator.
                refreshProjectsList(refreshingState, repo, store, controls, loadingMoreState, itemsState, loadingState, errorState,
                    queryState, customerState, mineState, archivedState, canCreateProjectState, pageState, hasMoreState, totalState)
            }
        }, modifier = Modifier.fillMaxSize().padding(pad)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(KrmTheme.spacing),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item { KrmSearchBar(queryState.value, { queryState.value = it }, Modifier.fillMaxWidth(), "Rechercher un projet…") }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Shown only when the store has a userId, since that id is what this
                        // filter sends as managerId.
                        if (store.userId != null) KrmSoftChip("Mes projets", mineState.value, onClick = { mineState.value = !mineState.value })
                        KrmSoftChip("Archivés", archivedState.value, onClick = { archivedState.value = !archivedState.value })
                        customerState.value.second?.let { name ->
                            KrmSoftChip("$name ✕", true, onClick = { customerState.value = null to null })
                        }
                    }
                }
                item { KrmFacetBar(controls) }
                errorState.value?.let { item { KrmErrorBanner(it) } }
                // The spinner appears only while loading with nothing on screen; a reload keeps
                // the previous cards visible.
                if (loadingState.value && itemsState.value.isEmpty()) item { KrmLoading() }
                // The empty state needs loading finished and no error, so a failed load shows only
                // the banner.
                if (!loadingState.value && itemsState.value.isEmpty() && errorState.value == null) {
                    item { KrmEmptyState("Aucun projet", "Aucun projet ne correspond à ces critères.") }
                }
                // Cards are keyed by uuid, and LazyColumn requires these keys to be unique across
                // all loaded pages.
                items(itemsState.value, key = { it.uuid }) { p ->
                    KrmCard(onClick = { nav.navigate("projects/${p.uuid}") }) {
                        Text(p.title, style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            KrmBadge(p.status, projectStatusLabel(p.status), domain = "project_status", key = projectStatusKey(p.status))
                            // When priorityLabelFr yields null, no priority text is shown.
                            priorityLabelFr(p.priority)?.let { Text("Priorité $it", style = KrmTheme.font(12), color = KrmTheme.Gray.g600) }
                            p.progress?.let { Text("$it %", style = KrmTheme.font(12), color = KrmTheme.Gray.g600) }
                        }
                        // Customer and manager names are joined by a middle dot and missing ones
                        // are dropped, so a project with neither shows an empty line.
                        Text(
                            listOfNotNull(p.customerName, p.managerName).joinToString(" · "),
                            style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                        // Sets the customer filter to this project's customer, which restarts the
                        // page-1 load through the LaunchedEffect keys.
                        p.customerUuid?.let { cu ->
                            TextButton(onClick = { customerState.value = cu to p.customerName }) { Text("Projets de ce client") }
                        }
                    }
                }
                if (itemsState.value.isNotEmpty()) item {
                    // The footer appears only when items are shown; it receives hasMore, the
                    // loading flag, the shown count and the total.
                    KrmLoadMore(hasMoreState.value, loadingMoreState.value, itemsState.value.size, totalState.value, "projets") {
                        scope.launch {
                            loadingMoreState.value = true
                            try {
                                val q = controls.query
                                // Snapshot of the list before the request, compared by identity
                                // below.
                                val before = itemsState.value
                                val res = repo.list(queryState.value, q.selectedIn("status").firstOrNull(),
                                    q.selectedIn("priority").firstOrNull(), q.sortKey, q.sortDir, pageState.value + 1,
                                    customerId = customerState.value.first, managerId = if (mineState.value) store.userId else null,
                                    showArchived = archivedState.value)
                                // If a page-1 load or refresh replaced the list while this request
                                // was in flight, the stale page is dropped instead of being
                                // appended to the new results.
                                if (itemsState.value === before) {
                                    itemsState.value = itemsState.value + res.items.orEmpty()
                                    pageState.value += 1
                                    // Example: with lastPage 3 and pageState now 2, 3 > 2 means
                                    // more remains; when meta has neither hasMore nor lastPage, 0
                                    // > page is false.
                                    hasMoreState.value = res.meta?.hasMore ?: ((res.meta?.lastPage ?: 0) > pageState.value)
                                }
                            } catch (e: Exception) {
                                // A failed page leaves the shown items and the page counter
                                // unchanged.
                                errorState.value = store.errorText(e)
                            }
                            loadingMoreState.value = false
                        }
                    }
                }
            }
        }
    }
    if (creatingProjectState.value) ProjectCreateDialog(repo, store, creatingProjectState) { nav.navigate("projects/${it.uuid}") }
}

/** Charge la première page selon la recherche, les filtres et le tri. */
suspend fun loadProjectsList(repo: ProjectRepository, store: AuthStore, controls: ListControls, loadingMoreState: MutableState<Boolean>,
                             itemsState: MutableState<List<ProjectItem>>, loadingState: MutableState<Boolean>,
                             errorState: MutableState<String?>, queryState: MutableState<String>,
                             customerState: MutableState<Pair<String?, String?>>, mineState: MutableState<Boolean>,
                             archivedState: MutableState<Boolean>, canCreateProjectState: MutableState<Boolean>,
                             pageState: MutableState<Int>, hasMoreState: MutableState<Boolean>, totalState: MutableState<Int>) {
    // Flags are reset before the request; clearing loadingMoreState hides any load-more spinner
    // left from before the reload.
    loadingState.value = true
    loadingMoreState.value = false
    errorState.value = null
    try {
        val q = controls.query
        val res = repo.list(queryState.value, q.selectedIn("status").firstOrNull(), q.selectedIn("priority").firstOrNull(),
            q.sortKey, q.sortDir, 1, customerId = customerState.value.first,
            managerId = if (mineState.value) store.userId else null, showArchived = archivedState.value)
        // Feeds the server's facets, sort options, meta and summary back into the list controls.
        controls.absorb(res.facets, res.sortOptions, res.meta, res.summary)
        itemsState.value = res.items.orEmpty()
        pageState.value = 1
        // Page 1 has more when meta says so, otherwise when lastPage exceeds 1; no meta gives
        // false.
        hasMoreState.value = res.meta?.hasMore ?: ((res.meta?.lastPage ?: 0) > 1)
        // Falls back to the number of items received when meta has no total.
        totalState.value = res.meta?.total ?: itemsState.value.size
        // The response's own create flag wins; without it, the store's projects.create permission
        // decides.
        canCreateProjectState.value = res.can?.get("create") ?: store.can("projects.create")
    } catch (e: CancellationException) {
        // Rethrown so a load cancelled by a key change writes no error and does not clear
        // loadingState over the newer run.
        throw e
    } catch (e: Exception) {
        errorState.value = store.errorText(e)
    }
    // Reached after success or after a failure other than cancellation.
    loadingState.value = false
}

/** Création rapide : nom du projet, puis ouverture de la fiche créée. */
@Composable
private fun ProjectCreateDialog(repo: ProjectRepository, store: AuthStore, creatingState: MutableState<Boolean>, onCreated: (ProjectDetail) -> Unit) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { creatingState.value = false },
        title = { Text("Nouveau projet") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                KrmTextField("Nom du projet", name.value, { name.value = it })
                error.value?.let { KrmErrorBanner(it) }
            }
        },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank() && !busy.value, onClick = {
                scope.launch {
                    // busy disables the confirm button, so a second tap cannot send another create
                    // while one is in flight.
                    busy.value = true
                    try {
                        // The name is trimmed before sending; blank names never reach this point
                        // because the button is disabled for them.
                        val p = repo.create(mapOf("name" to name.value.trim()))
                        // The dialog closes before onCreated navigates to the created project's
                        // detail route.
                        creatingState.value = false
                        onCreated(p)
                    } catch (e: Exception) {
                        // On failure the dialog stays open with the error under the field, so the
                        // user can retry.
                        error.value = store.errorText(e)
                    }
                    busy.value = false
                }
            }) { Text("Créer") }
        },
        dismissButton = { TextButton(onClick = { creatingState.value = false }) { Text("Annuler") } },
    )
}
