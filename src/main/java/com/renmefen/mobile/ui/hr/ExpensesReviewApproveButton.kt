/*
 * Renders the approve button for an expense review. On click it parses the entered amount, then
 * passes an approve call and the success message to expensesReviewAct, together with all the list,
 * paging and status state it receives.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

/**
 * The amount accepts a comma as the decimal separator, so "12,5" becomes 12.5. Text that does not
 * parse gives null. "0" also gives null when needsReviewCount is 2, but stays 0.0 when
 * needsReviewCount is null or 0.
 */
@Composable
private fun ExpenseApproveButton(
    review: ExpenseReview,
    repository: HrRepository,
    scope: CoroutineScope,
    controls: ListControls,
    store: AuthStore,
    amount: MutableState<String>,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
    dialogError: MutableState<String?>,
    amountMissing: MutableState<Boolean>,
    approving: MutableState<ExpenseReview?>,
    rejecting: MutableState<ExpenseReview?>,
    snackbar: SnackbarHostState,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<ExpenseReview>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String?>,
    summary: MutableState<ExpenseReviewSummary?>,
    listCan: MutableState<Map<String, Boolean>?>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>
) {
    // The button is disabled while busy.value is true. parsedAmount is fixed when the button is
    // clicked, but text.value is read only when the action lambda runs.
    TextButton(
        onClick = {
            // A non-positive amount is only sent when the expense has no items needing review
            val parsedAmount = amount.value.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 || (review.needsReviewCount ?: 0) == 0 }
            expensesReviewAct(
                repository,
                scope,
                store,
                busy,
                dialogError,
                amountMissing,
                approving,
                rejecting,
                snackbar,
                controls,
                loadingMore,
                items,
                loading,
                error,
                query,
                summary,
                listCan,
                page,
                hasMore,
                action = { r -> r.approveExpense(review.id, parsedAmount, text.value) },
                done = "Note de frais approuvée"
            )
        },
        enabled = !busy.value,
        content = { AppText("Accepter") }
    )
}
