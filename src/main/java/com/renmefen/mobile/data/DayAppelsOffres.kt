package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Tenders summary: count and items. */
@JsonClass(generateAdapter = false)
data class DayAppelsOffres(val count: Int? = null, val items: List<DayAppelOffre>? = null)
