/*
 * Shows a project's time entries in a pull-to-refresh list. Pulling the list calls
 * refreshProjectTime with the API cache bypassed. A tap on the last row appends the next page of
 * entries. The caller owns every MutableState and passes each piece of state twice: as a plain
 * value to read while composing, and as a holder to write from callbacks and coroutines. Writing
 * to a holder recomposes the caller, which calls this function again with the new values. While
 * the project route is missing, only a placeholder row is shown. Otherwise the list shows message
 * rows, the summary, the account filter, loading or empty rows, the entries and a load-more row.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the rows only from the plain value parameters and changes screen state only through the
 * ...State holders. A write therefore appears on screen only after the caller recomposes and
 * passes the new value back in.
 */
@ExperimentalMaterial3Api
@Composable
internal fun ProjectTimePullToRefreshContent(
    padding: PaddingValues,
    project: ProjectDetail,
    store: AuthStore,
    repository: ProjectRepository,
    uuid: String,
    scope: CoroutineScope,
    refreshing: Boolean,
    error: String?,
    info: String?,
    summary: ProjectTimeSummary?,
    entries: List<ProjectTimeEntry>,
    mine: Boolean,
    status: String,
    hasMore: Boolean,
    missing: Boolean,
    loading: Boolean,
    selecting: Boolean,
    selected: Set<Long>,
    busyId: Long?,
    editingEntry: ProjectTimeEntry?,
    rejecting: ProjectTimeEntry?,
    projectState: MutableState<ProjectDetail?>,
    refreshingState: MutableState<Boolean>,
    selectedState: MutableState<Set<Long>>,
    selectingState: MutableState<Boolean>,
    busyIdState: MutableState<Long?>,
    rejectingState: MutableState<ProjectTimeEntry?>,
    entriesState: MutableState<List<ProjectTimeEntry>>,
    summaryState: MutableState<ProjectTimeSummary?>,
    editingEntryState: MutableState<ProjectTimeEntry?>,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    statusState: MutableState<String>,
    mineState: MutableState<Boolean>,
    pageState: MutableState<Int>,
    hasMoreState: MutableState<Boolean>,
    missingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
) {
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = {
            // Refresh bypasses the API cache
            scope.launch(ApiCacheBypass) {
                // Receives the state holders rather than their values so that it can replace the
                // project, entries, summary, paging and flags itself. The indicator reads the
                // refreshing value, so it follows whatever refreshProjectTime stores in
                // refreshingState.
                refreshProjectTime(
                    repository = repository,
                    uuid = uuid,
                    store = store,
                    project = projectState,
                    refreshing = refreshingState,
                    error = errorState,
                    summary = summaryState,
                    entries = entriesState,
                    status = statusState,
                    mine = mineState,
                    page = pageState,
                    hasMore = hasMoreState,
                    missing = missingState,
                    loading = loadingState,
                )
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // return@LazyColumn leaves the list builder early, so no error, summary, filter or
            // entry rows are added next to the placeholder.
            if (missing) {
                item { ProjectTimeMissingItem() }
                return@LazyColumn
            }
            // Each optional row appears only when its value is non-null, and the rows keep this
            // fixed order above the account filter.
            error?.let { item { ErrorItem(it) } }
            info?.let { item { InfoItem(it) } }
            summary?.let { item { SummaryItem(it) } }
            item {
                // This row is present whenever the route is not missing. Its callbacks only write
                // status and mine; this builder does not reload entries when they change.
                AccountItem(
                    account = store.userId,
                    mine = mine,
                    status = status,
                    onStatusChange = {
                        statusState.value = it
                    },
                    onMine = {
                        mineState.value = true
                    },
                    onAll = {
                        mineState.value = false
                    },
                )
            }
            // Shows the loading row only when there are no entries yet. During a load more, the
            // existing entries stay on screen instead.
            if (loading && entries.isEmpty()) item { LoadingItem() }
            // Needs no load running and no error. For example, a first load that fails leaves
            // entries empty and error set, so the error row shows without the empty-state row.
            if (!loading && entries.isEmpty() && error == null) {
                item { EmptyStateItem(status = status, mine = mine) }
            }
            // Keying rows by id keeps each row's identity when pages are appended. LazyColumn
            // throws if two entries share an id.
            items(entries, key = { it.id }) { entry ->
                ProjectTimeEntryItem(
                    store = store,
                    project = project,
                    repository = repository,
                    scope = scope,
                    projectState = projectState,
                    uuid = uuid,
                    entry = entry,
                    busyId = busyId,
                    selecting = selecting,
                    selected = selected,
                    entriesState = entriesState,
                    summaryState = summaryState,
                    errorState = errorState,
                    infoState = infoState,
                    busyIdState = busyIdState,
                    selectedState = selectedState,
                    editingEntry = editingEntry,
                    rejecting = rejecting,
                    editingEntryState = editingEntryState,
                    rejectingState = rejectingState,
                    status = statusState,
                    mine = mineState,
                    page = pageState,
                    hasMore = hasMoreState,
                    missing = missingState,
                    loading = loadingState,
                )
            }
            // The load-more row appears only when the server reported more pages and at least one
            // entry is already listed.
            if (hasMore && entries.isNotEmpty()) {
                item {
                    TextButton(
                        onClick = onClick@{
                            // A request already in flight is left to finish before another starts.
                            if (loadingState.value) return@onClick
                            // Set before launching, so a second tap in the same frame already sees
                            // true and returns.
                            loadingState.value = true
                            scope.launch {
                                // Uses the status and mine values from this composition. A null
                                // userId asks for every user's entries. For example, with
                                // pageState at 1 the request asks for page 2.
                                runCatching { repository.timeEntries(
                                    uuid,
                                    status = status,
                                    userId = if (mine) store.userId else null,
                                    page = pageState.value + 1,
                                ) }.onSuccess { page ->
                                    entriesState.value = entriesState.value + page.items.orEmpty()
                                    // A page without a summary keeps the summary already shown.
                                    summaryState.value = page.summary
                                        ?: summaryState.value
                                    // Advanced only on success, so after a failure the next tap
                                    // requests the same page again.
                                    pageState.value += 1
                                    // A missing meta or a missing hasMore counts as false, which
                                    // hides the load-more row.
                                    hasMoreState.value = page.meta?.hasMore == true
                                }.onFailure {
                                    // A missing project route switches the screen to the
                                    // placeholder instead of showing an error message.
                                    if (it.isProjRouteMissing()) {
                                        missingState.value = true
                                    } else {
                                        errorState.value = it.message
                                    }
                                }
                                // Runs after both the success and the failure branch, so the
                                // button accepts taps again and the loading row logic sees the
                                // load as finished.
                                loadingState.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Load more") }
                }
            }
        }
    }
}
