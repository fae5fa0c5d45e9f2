/*
 * Member reference decoded from JSON, where the JSON key is_me fills isMe and every field defaults
 * to null.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoMemberRef(
    val id: Long? = null,
    val name: String? = null,
    val role: String? = null,
    @Json(name = "is_me") val isMe: Boolean? = null,
)
