/*
 * One map layer with styling, count, markers and error text; only id lacks a null default.
 */
package com.renmefen.mobile.ui.map

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MapLayer(
    val id: String,
    val label: String? = null,
    val icon: String? = null,
    val color: String? = null,
    val count: Int? = null,
    val markers: List<MapMarker>? = null,
    val error: String? = null,
)
