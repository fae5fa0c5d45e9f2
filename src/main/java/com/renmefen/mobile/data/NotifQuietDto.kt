/*
 * Quiet-hours fields as nullable values, so absent JSON keys stay null, unlike the non-null
 * booleans in NotifQuiet.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi codegen creates no adapter for this class.
 */
@JsonClass(generateAdapter = false)
data class NotifQuietDto(
    val active: Boolean? = null,
    val muted: Boolean? = null,
    val from: String? = null,
    val to: String? = null,
)
