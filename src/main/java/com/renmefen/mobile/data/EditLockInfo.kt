/*
 * Server view of a record's edit lock, decoded with Moshi from snake_case JSON: whether the caller
 * holds it, who holds it, on which device and since when, any pending takeover, and the heartbeat
 * interval.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property is nullable with a null default, so a key absent from the response decodes as
 * null.
 */
@JsonClass(generateAdapter = false)
data class EditLockInfo(
    @Json(name = "held_by_me") val heldByMe: Boolean? = null,
    @Json(name = "same_user") val sameUser: Boolean? = null,
    @Json(name = "holder_name") val holderName: String? = null,
    val device: String? = null,
    val platform: String? = null,
    @Json(name = "since_minutes") val sinceMinutes: Int? = null,
    @Json(name = "takeover_pending") val takeoverPending: Boolean? = null,
    @Json(name = "takeover_by_name") val takeoverByName: String? = null,
    @Json(name = "can_takeover") val canTakeover: Boolean? = null,
    @Json(name = "heartbeat_seconds") val heartbeatSeconds: Int? = null,
)
