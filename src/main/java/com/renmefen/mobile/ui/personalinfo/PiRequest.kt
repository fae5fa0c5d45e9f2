/*
 * Models one request as Moshi reads it from JSON, mapping snake_case keys through @Json names;
 * every field is nullable and defaults to null, so an absent key leaves it null.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Timestamps stay unparsed strings, and proposed keeps untyped values.
 */
@JsonClass(generateAdapter = false)
data class PiRequest(
    val uuid: String? = null,
    val kind: String? = null,
    @Json(name = "kind_label") val kindLabel: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val proposed: Map<String, Any?>? = null,
    @Json(name = "rejection_reason") val rejectionReason: String? = null,
    @Json(name = "has_attachment") val hasAttachment: Boolean? = null,
    @Json(name = "requested_at") val requestedAt: String? = null,
    @Json(name = "reviewed_at") val reviewedAt: String? = null,
    @Json(name = "applied_at") val appliedAt: String? = null,
    val can: Map<String, Boolean?>? = null,
)
