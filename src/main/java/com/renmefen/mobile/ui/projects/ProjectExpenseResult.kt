/*
 * Pairs a single expense with totals; either is null when the JSON omits it.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectExpenseResult(val expense: ProjectExpense? = null, val totals: ProjectExpenseTotals? = null)
