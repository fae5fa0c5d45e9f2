/*
 * Wraps a list of expenses with their totals; either is null when omitted.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectExpenseList(val items: List<ProjectExpense>? = null, val totals: ProjectExpenseTotals? = null)
