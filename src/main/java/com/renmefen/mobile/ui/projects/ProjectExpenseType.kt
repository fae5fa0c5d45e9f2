/*
 * Describes an expense type; only id is required, and parent_id maps to parentId.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectExpenseType(val id: Long, val name: String? = null, val color: String? = null, @Json(name = "parent_id") val parentId: Long? = null, val scope: String? = null)
