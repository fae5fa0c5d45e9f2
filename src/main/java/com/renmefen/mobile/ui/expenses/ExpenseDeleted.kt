/*
 * Holds a single nullable id decoded by Moshi, so callers must handle a missing id.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ExpenseDeleted(
  val id: Long?,
)
