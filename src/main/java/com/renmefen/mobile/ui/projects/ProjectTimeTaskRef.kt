/*
 * Holds a task reference read through Moshi, with both its id and title optional.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectTimeTaskRef(
    val id: Long? = null,
    val title: String? = null
)
