package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/* ---------- Sous-traitance ---------- */
@JsonClass(generateAdapter = false)
data class ASubcontracts(
  val subcontracts: List<ASubcontract>? = null,
  val totals: ASubTotals? = null,
  val can: Map<String, Boolean>? = null
)
