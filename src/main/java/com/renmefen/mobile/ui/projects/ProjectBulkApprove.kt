/*
 * Decodes a bulk approval reply: approved and skipped counts plus a list of ProjectBulkResult
 * entries.
 */
package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class ProjectBulkApprove(
    val approved: Int? = null, val skipped: Int? = null, val results: List<ProjectBulkResult>? = null)
