/*
 * Holds a unit reference read through Moshi, where the id and the deleted flag may both be absent.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectUnit(
    val id: Long? = null,
    val deleted: Boolean? = null
)
