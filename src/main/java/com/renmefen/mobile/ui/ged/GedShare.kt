/*
 * Pairs a share id with a name that may be null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShare(
    val id: Long,
    val name: String?,
)
