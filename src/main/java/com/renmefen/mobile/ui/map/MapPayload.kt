/*
 * Top-level map response holding a layers list, null when absent.
 */
package com.renmefen.mobile.ui.map

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MapPayload(val layers: List<MapLayer>? = null)
