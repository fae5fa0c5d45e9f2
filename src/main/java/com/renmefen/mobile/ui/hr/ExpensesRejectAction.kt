/*
 * Turns a rejection into a suspend function of the repository that sends the review id and the
 * trimmed text.
 */
package com.renmefen.mobile.ui.hr

import androidx.compose.runtime.MutableState

private class ExpensesRejectAction(
    private val review: ExpenseReview,
    private val text: MutableState<String>
) : suspend (HrRepository) -> HrActionResult {
    override suspend fun invoke(repository: HrRepository): HrActionResult =
        repository.rejectExpense(review.id, text.value.trim())
}
