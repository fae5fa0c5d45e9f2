/*
 * Models one subcontract read from JSON with Moshi, mapping snake_case keys such as amount_ht and
 * real_cost onto camelCase properties.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property except id is nullable with a null default, so keys missing from the payload leave
 * that field null; generateAdapter = false stops Moshi codegen from creating an adapter, so
 * another adapter factory must handle this class.
 */
@JsonClass(generateAdapter = false)
data class ASubcontract(
  val id: Long,
  val label: String? = null,
  val reference: String? = null,
  val subcontractor: String? = null,
  @FlexibleDouble @Json(name = "amount_ht") val amountHt: Double? = null,
  @FlexibleDouble @Json(name = "real_cost") val realCost: Double? = null,
  @FlexibleDouble val remaining: Double? = null,
  @Json(name = "reverse_charge_vat") val reverseChargeVat: Boolean? = null,
  @FlexibleDouble @Json(name = "retention_rate") val retentionRate: Double? = null,
  val status: String? = null,
  @Json(name = "status_label") val statusLabel: String? = null,
  @Json(name = "start_date") val startDate: String? = null,
  @Json(name = "end_date") val endDate: String? = null,
  val document: AmendmentDoc? = null
)
