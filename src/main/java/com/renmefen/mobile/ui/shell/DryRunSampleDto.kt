/*
 * One sample message from a dry-run preview and the actions it would trigger; Moshi maps the
 * snake_case JSON keys, and every field is nullable.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DryRunSampleDto(
    @Json(name = "mail_subject") val mailSubject: String? = null,
    @Json(name = "received_at") val receivedAt: String? = null,
    val would: List<DryRunWouldDto>? = null,
)
