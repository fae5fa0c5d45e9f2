/*
 * Holds notification behaviour settings parsed from JSON with Moshi, where snake_case keys map to
 * camelCase fields; every field is nullable and defaults to null, so keys missing from the payload
 * stay null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class NotifBehaviorDto(
    val animation: String? = null,
    @Json(name = "halo_rings") val haloRings: Int? = null,
    val bubble: String? = null,
    @Json(name = "bubble_seconds") val bubbleSeconds: Int? = null,
    val sound: Boolean? = null,
    val push: Boolean? = null,
    val os: Boolean? = null,
    @Json(name = "reminder_minutes") val reminderMinutes: Int? = null,
)
