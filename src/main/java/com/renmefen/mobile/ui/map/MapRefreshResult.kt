package com.renmefen.mobile.ui.map

import com.squareup.moshi.JsonClass

/** POST /refresh-vehicles */
@JsonClass(generateAdapter = false)
data class MapRefreshResult(val refreshed: Boolean? = null, val vehicles: Int? = null)
