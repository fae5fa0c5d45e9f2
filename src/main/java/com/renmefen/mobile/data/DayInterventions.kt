package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Interventions summary: count and [items]. */
@JsonClass(generateAdapter = false)
data class DayInterventions(val count: Int? = null, val items: List<DayIntervention>? = null)
