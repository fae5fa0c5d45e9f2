/*
 * Holds the top-level to-do response, with totals, sections, items and types all nullable so that
 * missing keys parse as null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TodoPayload(
    val total: Int? = null,
    @Json(name = "generated_at") val generatedAt: String? = null,
    val sections: List<TodoSection>? = null,
    val items: List<TodoItem>? = null,
    val types: List<TodoType>? = null,
    @Json(name = "inbox_total") val inboxTotal: Int? = null,
) {
    /**
     * Falls back from inboxTotal to total to 0; for example, a null inboxTotal with total 7 gives
     * 7.
     */
    val badgeTotal: Int get() = inboxTotal ?: total ?: 0
}
