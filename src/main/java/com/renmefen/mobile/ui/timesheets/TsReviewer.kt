/*
 * Maps a JSON reviewer with an optional id and name, both defaulting to null.
 */
package com.renmefen.mobile.ui.timesheets

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TsReviewer(
    val id: Long? = null,
    val name: String? = null,
)
