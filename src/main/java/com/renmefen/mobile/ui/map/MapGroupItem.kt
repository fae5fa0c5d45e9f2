package com.renmefen.mobile.ui.map

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

/**
 * All fields are optional; any of them may be null independently.
 */
@JsonClass(generateAdapter = false) data class MapGroupItem(
    val icon: String? = null, val title: String? = null, val subtitle: String? = null, val badge: String? = null,
    val date: String? = null, val number: String? = null, val tag: String? = null, val address: String? = null,
    @FlexibleDouble val amount: Double? = null,
)
