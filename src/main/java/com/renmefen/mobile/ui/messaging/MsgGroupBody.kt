/*
 * Carries a group's name, optional description and member ids, serialized under user_ids.
 */
package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MsgGroupBody(
    val name: String,
    val description: String?,
    @Json(name = "user_ids") val userIds: List<Long>,
)
