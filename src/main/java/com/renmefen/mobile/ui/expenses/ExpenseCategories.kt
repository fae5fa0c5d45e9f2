/*
 * Moshi payload that pairs the expense category list with a string-to-number map read from the
 * ik_bareme key.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ExpenseCategories(
    val items: List<ExpenseCategory>?,
    @Json(name = "ik_bareme") val ikBareme: Map<String, Double>?,
)
