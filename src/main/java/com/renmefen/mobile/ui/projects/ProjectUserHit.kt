/*
 * Describes one user search hit in which only the id is required, while name, email and text may
 * be missing.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectUserHit(
    val id: Long,
    val name: String? = null,
    val email: String? = null,
    val text: String? = null
)
