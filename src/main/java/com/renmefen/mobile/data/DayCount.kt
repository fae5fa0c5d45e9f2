package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** A single count. */
@JsonClass(generateAdapter = false)
data class DayCount(val count: Int? = null)
