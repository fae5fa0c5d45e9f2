/*
 * Models one to-do entry read from JSON by Moshi, with every field except id defaulting to null
 * when its key is absent. The webLink getter picks a single link, preferring url and otherwise
 * searching the actions list.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.ui.leaves.LeaveAttachment
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TodoItem(
    val id: String,
    val kind: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val date: String? = null,
    val target: TodoTarget? = null,
    val actions: List<TodoAction>? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val source: String? = null,
    val icon: String? = null,
    val summary: String? = null,
    val urgency: String? = null,
    val url: String? = null,
    val permission: String? = null,
    @Json(name = "preview_lines") val previewLines: List<TodoPreviewLine>? = null,
    val attachments: List<LeaveAttachment>? = null,
    @Json(name = "needs_review_count") val needsReviewCount: Int? = null,
) {
    /** The item's own URL if set, otherwise the first non-blank web URL among its actions. */
    val webLink: String?
        get() = url?.takeIf { it.isNotBlank() }
            ?: actions.orEmpty().firstNotNullOfOrNull { it.webUrl?.takeIf { u -> u.isNotBlank() } }
}
