/*
 * Shows a paged list of expense reviews with summary badges, filters and inline approve or reject
 * actions. All screen state lives in remembered values, and the local suspend load fetches one
 * page from the repository and either replaces the rows or appends to them. A LaunchedEffect
 * reloads page one when its keys change. Tapping approve or reject on a card stores that row,
 * which opens a label picker; picking a label calls act, which submits the decision and patches
 * the row in place. Pull-to-refresh and the load-more button both go through load.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.expenses.ExpensesCanMemo
import kotlinx.coroutines.launch
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.components.KrmEmptyState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpensesReviewScreen(
    repository: HrRepository?,
    store: AuthStore,
    initialStatus: String? = null,
    onOpen: (Long) -> Unit,
    onWriteOff: () -> Unit,
    onOpenResigned: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Only status and mine use rememberSaveable, so they survive recreation; the rest start from
    // scratch, and the LaunchedEffect then refills them.
    val status = rememberSaveable { mutableStateOf(initialStatus) }
    val mine = rememberSaveable { mutableStateOf(false) }
    val items = remember { mutableStateOf<List<ExpenseReview>>(emptyList()) }
    val summary = remember { mutableStateOf<ExpenseReviewSummary?>(null) }
    // Starts true so the first frame shows the placeholder boxes rather than the empty-state
    // message before any load has finished.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Page number of the last successful load; load-more requests this value plus one.
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    val controls = remember { ListControls("expenses") }
    val query = remember { mutableStateOf("") }
    // A non-null row here opens the approve picker; act reads its id and clears it on success.
    // rejecting works the same way for the reject picker.
    val approving = remember { mutableStateOf<ExpenseReview?>(null) }
    val rejecting = remember { mutableStateOf<ExpenseReview?>(null) }
    // Can-flags from the last list payload; they gate the inline actions.
    val listCan = remember { mutableStateOf<Map<String, Boolean>?>(null) }

    // Loads one page; with append the new rows go after the ones already shown.
    suspend fun load(target: Int, append: Boolean) {
        // Without a repository this returns before any flag changes, so loading keeps its initial
        // true and the placeholders stay up.
        val repo = repository ?: return
        // The full-screen loading flag is raised only when no rows are shown yet, so a reload over
        // an existing list keeps the rows visible.
        if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
        error.value = null
        try {
            // A blank or whitespace-only search box sends null, meaning no search filter.
            val filter = query.value.ifBlank { null }
            val r = repo.expenses(
                search = filter,
                status = status.value,
                page = target,
                extra = controls.query.toParams(),
            )
            val fresh = r.items.orEmpty()
            // A load-more may re-serve rows already in the list, so the appended
            // data is deduped by id, keeping the first occurrence.
            items.value = if (append) (items.value + fresh).distinctBy { it.id } else fresh
            if (!append) {
                // Facets, sort options, summary and can-flags are taken from a
                // first-page load only, never from a load-more.
                controls.absorb(r.facets, r.sortOptions, r.meta)
                summary.value = r.summary
                listCan.value = r.can
                ExpensesCanMemo.put(r.can)
            }
            // Falls back to the requested page when meta is absent; a missing hasMore counts as
            // false, which hides the load-more button.
            page.value = r.meta?.currentPage ?: target
            hasMore.value = r.meta?.hasMore ?: false
        } catch (e: Exception) {
            // On failure the current rows stay, and ErrorWithRetry in the header shows the
            // message; a non-null error also suppresses the empty-state message.
            error.value = store.errorText(e)
        }
        // Both flags are cleared after success and after a caught failure alike.
        loading.value = false
        loadingMore.value = false
    }
    // Reload page 1 whenever the status, the mine toggle or the list params change.
    LaunchedEffect(status.value, mine.value, controls.params) { load(1, false) }

    // Server flags win when present. If listCan is null or has no "approve" key, the local role
    // check decides. Example: a payload can of {"approve": false} hides approve even when the role
    // exists.
    val canApprove = listCan.value?.get("approve") ?: (store.componentRole("expenses.approve") != null)
    val canWriteoff = listCan.value?.get("writeoff") ?: (store.componentRole("expenses.writeoff") != null)

    // Inline approve/reject on the cached list payload.
    fun act(positive: Boolean, decision: String?) {
        val repo = repository ?: return
        // The id is read inside the coroutine from whichever pending row matches positive; if that
        // row was already cleared, nothing is sent.
        scope.launch {
            try {
                val id = (if (positive) approving.value?.id else rejecting.value?.id) ?: return@launch
                val res = repo.approveExpense(
                    id = id,
                    decision = decision,
                    comment = null,
                    approvedAmount = null,
                    partialReason = null,
                )
                // Patch the row so the badge flips without waiting on a reload.
                items.value = items.value.map {
                    // A null toStatus leaves the row's old status in place.
                    if (it.id == id) it.copy(status = res.toStatus ?: it.status) else it
                }
                // A null summary hides the badge row until the next first-page load sets it again.
                summary.value = null // counts went stale — the next reload refetches them
                // Clearing the pending row closes its picker. On failure the row is not cleared,
                // so the picker stays open and the error shows in the header.
                if (positive) approving.value = null else rejecting.value = null
            } catch (e: Exception) { /* list stays as-is */ error.value = store.errorText(e) }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Label pickers for approve/reject. Picking a label submits it immediately.
        ExpenseLabelsPicker(
            open = approving.value != null, repository = repository, kind = "approve",
            title = "Схвалити витрати",
            onDismiss = { approving.value = null },
            onLabel = { act(positive = true, decision = it) },
        )
        ExpenseLabelsPicker(
            open = rejecting.value != null, repository = repository, kind = "reject",
            title = "Відхилити витрати",
            onDismiss = { rejecting.value = null },
            onLabel = { act(positive = false, decision = it) },
        )

        // The refreshing flag is set and cleared by hand around warmExpensePages and a first-page
        // load, so the indicator spans both calls.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                scope.launch {
                    repository?.warmExpensePages()
                    load(1, false)
                    refreshing.value = false
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // One lazy item holds the whole header: error row, action buttons, summary badges,
                // the mine toggle and the controls bar. They scroll away together with the list.
                item {
                    ErrorWithRetry(error.value, onRetry = { scope.launch { load(1, false) } })
                    // The resigned-staff button appears only while the status filter is exactly
                    // "resigned".
                    if (status.value == "resigned") {
                        OutlinedButton(onClick = onOpenResigned, shape = RoundedCornerShape(22.dp)) {
                            Icon(Icons.Outlined.PersonOff, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Звільнені співробітники")
                        }
                    }
                    // Driven by canWriteoff, so it follows the same server-flag-then-role rule as
                    // the card actions.
                    if (canWriteoff) {
                        OutlinedButton(onClick = onWriteOff, shape = RoundedCornerShape(22.dp)) {
                            Icon(Icons.Outlined.RemoveCircleOutline, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Списання по співробітнику")
                        }
                    }
                    summary.value?.let { s ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Badge("Відкладено ${s.drafts}", KrmTheme.Gray.textMuted)
                            Badge("На ${s.pending}", KrmTheme.warning)
                            Badge("×${s.refused}", KrmTheme.danger)
                        }
                    }
                    // Toggling mine changes a key of the LaunchedEffect above, which reruns
                    // load(1, false).
                    RowCheck(
                        "Показати тільки мої витрати",
                        mine.value,
                        onClick = { mine.value = !mine.value },
                    )
                    ListControlsBar(
                        repository, controls, domain = "expenses",
                        search = query.value,
                        onSearchChange = { new -> query.value = new },
                    )
                }

                // Rows are keyed by id, and LazyColumn rejects duplicate keys; the distinctBy in
                // load keeps appended pages from adding the same id twice.
                items(items.value, key = { it.id }, contentType = { "hr-expense-row" }) { e ->
                    ExpenseCard(
                        item = e,
                        canApprove = canApprove,
                        canWriteOff = canWriteoff,
                        onOpen = { onOpen(e.id) },
                        onApprove = { approving.value = e },
                        onReject = { rejecting.value = e },
                        onWriteOff = onWriteOff,
                    )
                }

                // Shown only once loading has finished without error, so a failed first load shows
                // the error alone, not "no expenses".
                if (items.value.isEmpty() && !loading.value && error.value == null) {
                    item { KrmEmptyState("Витрат немає.") }
                }

                // Two placeholder boxes appear only while nothing has been loaded yet.
                if (items.value.isEmpty() && loading.value) {
                    item { LoadingBox(); LoadingBox() }
                }

                if (hasMore.value) {
                    item {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The button is disabled while a load-more runs, so repeated taps
                            // cannot request the same next page twice.
                            OutlinedButton(
                                onClick = { scope.launch { load(page.value + 1, true) } },
                                enabled = !loadingMore.value,
                                shape = RoundedCornerShape(14.dp),
                            ) {
                                // The spinner takes the place of the label while the next page is
                                // loading.
                                if (loadingMore.value) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Показати ще")
                            }
                        }
                    }
                }
            }
        }
    }
}
