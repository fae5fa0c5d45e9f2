/*
 * Describes one affaire member, its role and whether it is the current user.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * role_label may be absent and then stays null.
 */
@JsonClass(generateAdapter = false)
data class AffaireMember(
    val id: Long?,
    val name: String?,
    val role: String?,
    @Json(name = "is_me") val isMe: Boolean?,
    @Json(name = "role_label") val roleLabel: String? = null,
)
