package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Saisies de temps et leur récapitulatif. */
@JsonClass(generateAdapter = false)
data class ATimeEntries(
  val items: List<ATimeEntry>? = null,
  val summary: ATimeSummary? = null
)
