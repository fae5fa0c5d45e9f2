/*
 * One row of a bulk reply: an id, its status and a reason, each nullable.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class ProjectBulkResult(
    val id: Long? = null, val status: String? = null, val reason: String? = null)
