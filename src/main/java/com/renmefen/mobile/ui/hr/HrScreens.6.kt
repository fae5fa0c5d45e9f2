package com.renmefen.mobile.ui.hr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.expenses.ExpenseQuick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs an expenses review action. On success it closes the dialogs, shows `done`,
// reloads the list and refreshes home. On failure it puts the error into dialog state.
internal fun expensesReviewAct(
    repo: HrRepository?, scope: CoroutineScope, store: AuthStore,
    busy: MutableState<Boolean>, dialogError: MutableState<String?>, amountMissing: MutableState<Boolean>,
    approving: MutableState<ExpenseReview?>, rejecting: MutableState<ExpenseReview?>,
    snackbar: SnackbarHostState, lc: ListControls,
    loadingMore: MutableState<Boolean>, items: MutableState<List<ExpenseReview>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    summary: MutableState<ExpenseReviewSummary?>, listCan: MutableState<Map<String, Boolean>?>,
    page: MutableState<Int>, hasMore: MutableState<Boolean>,
    block: suspend (HrRepository) -> HrActionResult, done: String,
) {
    // With no repository the action does nothing, and busy stays unchanged.
    repo ?: return
    scope.launch {
        // Clear the previous attempt's error and missing-amount flag so a retry starts clean.
        busy.value = true; dialogError.value = null; amountMissing.value = false
        try {
            block(repo)
            approving.value = null; rejecting.value = null
            // showSnackbar suspends until the message is dismissed, so it gets its own coroutine
            // and the list reload is not held up.
            scope.launch { snackbar.showSnackbar(done) }
            loadExpenses(repo, lc, store, loadingMore, items, loading, error, query, summary, listCan, page, hasMore)
            store.refreshHome()
        } catch (e: Exception) {
            dialogError.value = store.errorText(e)
            amountMissing.value = ExpenseQuick.isAmountMissing(e)
        }
        // This runs after both success and a caught failure, so the dialog is usable again either
        // way.
        busy.value = false
    }
}
