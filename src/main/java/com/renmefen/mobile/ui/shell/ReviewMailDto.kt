/*
 * Holds one mail parsed from review JSON; each field is nullable, and the JSON key received_at
 * fills receivedAt.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ReviewMailDto(
    val id: Long? = null,
    val uuid: String? = null,
    val subject: String? = null,
    val from: String? = null,
    @Json(name = "received_at") val receivedAt: String? = null,
)
