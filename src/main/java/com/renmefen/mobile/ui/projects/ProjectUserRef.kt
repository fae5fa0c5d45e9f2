/*
 * Holds a user reference read through Moshi, with both its id and name optional.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectUserRef(
    val id: Long? = null,
    val name: String? = null
)
