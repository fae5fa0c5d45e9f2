/*
 * Moshi model of one customer note, with @Json mapping the snake_case keys; only id has no
 * default, so every other field may be absent.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustomerNote(
    val id: Long,
    val type: String? = null,
    val title: String? = null,
    val content: String? = null,
    @Json(name = "is_pinned") val isPinned: Boolean? = null,
    @Json(name = "is_private") val isPrivate: Boolean? = null,
    @Json(name = "created_by") val createdBy: CustomerUserRef? = null,
    @Json(name = "created_at") val createdAt: String? = null,
)
