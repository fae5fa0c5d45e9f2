/*
 * Holds one AI memory entry as read from JSON; every field except id may be absent and then stays
 * null.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiMemoryDto(
    val id: Long,
    val scope: String? = null,
    val kind: String? = null,
    @Json(name = "kind_label") val kindLabel: String? = null,
    val content: String? = null,
    val pinned: Boolean? = null,
    @Json(name = "created_by") val createdBy: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "last_used_at") val lastUsedAt: String? = null,
    @Json(name = "can_delete") val canDelete: Boolean? = null,
) {
    /**
     * Only the exact lowercase scope "company" gives true; a null or any other scope gives false.
     */
    val isCompany: Boolean get() = scope == "company"
}
