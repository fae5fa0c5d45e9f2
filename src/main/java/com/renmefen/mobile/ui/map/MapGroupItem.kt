package com.renmefen.mobile.ui.map

import com.squareup.moshi.JsonClass

/**
 * All four fields are optional; any of them may be null independently.
 */
@JsonClass(generateAdapter = false) data class MapGroupItem(val icon: String? = null, val title: String? = null, val subtitle: String? = null, val badge: String? = null)
