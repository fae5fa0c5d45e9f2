/*
 * Moshi model of one note share, mapping snake_case user fields; name and email may be absent,
 * permission is required.
 */
package com.renmefen.mobile.ui.notes

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NoteShareDto(
    val id: Long,
    @Json(name = "user_id") val userId: Long,
    @Json(name = "user_name") val userName: String? = null,
    @Json(name = "user_email") val userEmail: String? = null,
    val permission: String,
)
