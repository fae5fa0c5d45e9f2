/*
 * Identifies a project manager by id, name and email, all optional in JSON.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectManager(
    val id: Long? = null,
    val name: String? = null,
    val email: String? = null,
)
