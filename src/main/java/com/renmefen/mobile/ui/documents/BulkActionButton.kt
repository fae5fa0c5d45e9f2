/*
 * Shows a one-line text button that applies a bulk action to the selected document ids and then
 * reloads the list. On click, the handler drops the pending action and snapshots the selection.
 * Only when an extras repository is given, it launches a coroutine that marks the list busy, calls
 * the repository and shows its reply as a banner. It then clears the selection and reloads with
 * the shared filter and paging state.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BulkActionButton(
    extras: DocumentExtrasRepository?,
    scope: CoroutineScope,
    action: String,
    repo: DocumentRepository,
    lc: ListControls,
    store: AuthStore,
    bulkAction: MutableState<String?>,
    selected: MutableState<Set<String>>,
    bulkBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    bulkBanner: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<DocItem>>,
    loading: MutableState<Boolean>,
    type: MutableState<String?>,
    status: MutableState<String?>,
    query: MutableState<String>,
    year: MutableState<Int?>,
    direction: MutableState<String?>,
    page: MutableState<Int>,
    lastPage: MutableState<Int>,
    total: MutableState<Int>,
    totals: MutableState<DocTotals?>,
    statusCounts: MutableState<Map<String, Int>>,
    listCan: MutableState<DocCan>,
    label: String,
) {
    // Remember the click handler. `selected` is read at click time via
    // `.value` below, so it is intentionally not a key.
    val onBulkActionClick = remember(extras, scope, action, repo, lc, store) {
        {
            // Cleared first, so the pending action is dropped even when extras is null and nothing
            // else runs.
            bulkAction.value = null
            val x = extras
            // Copied to a list at click time, so later selection changes do not alter the ids
            // sent.
            val uuids = selected.value.toList()
            if (x != null) {
                scope.launch {
                    try {
                        bulkBusy.value = true
                        error.value = null
                        // If this throws, the selection stays as it was and no reload happens; the
                        // message goes to error instead.
                        bulkBanner.value = x.bulkAction(action, uuids)
                        selected.value = emptySet()
                        // Awaited inside the try, so a failing reload also ends up in error and
                        // the button stays busy until it finishes.
                        reloadDocuments(
                            repo,
                            lc,
                            store,
                            loadingMore,
                            items,
                            loading,
                            error,
                            type,
                            status,
                            query,
                            year,
                            direction,
                            page,
                            lastPage,
                            total,
                            totals,
                            statusCounts,
                            listCan,
                        )
                    } catch (t: Throwable) {
                        error.value = t.localizedMessage
                    } finally {
                        // Runs after success or failure, so the busy flag is never left set.
                        bulkBusy.value = false
                    }
                }
            }
        }
    }
    TextButton(
        onClick = onBulkActionClick,
    ) { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}
