/*
 * Holds the data sent to create an expense; every field is nullable, and title is the only one
 * with no default. The two ids use the snake_case JSON keys.
 */
package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ExpenseCreateBody(
  val title: String?,
  val notes: String? = null,
  @Json(name = "affaire_id") val affaireId: Long? = null,
  @Json(name = "customer_id") val customerId: Long? = null,
)
