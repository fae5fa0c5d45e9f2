/*
 * Titled list of MapGroupItem entries; title and items may be null.
 */
package com.renmefen.mobile.ui.map

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class MapGroup(val title: String? = null, val items: List<MapGroupItem>? = null)
