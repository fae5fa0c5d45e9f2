/*
 * Holds one passage of a day summary as decoded from JSON; every field defaults to null, so a
 * missing key leaves that property null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DayPassage(
    val start: String? = null,
    val end: String? = null,
    val precision: String? = null,
    val status: String? = null,
    val passage: Int? = null,
    @Json(name = "schedule_uuid") val scheduleUuid: String? = null,
    @Json(name = "contract_uuid") val contractUuid: String? = null,
    @Json(name = "contract_name") val contractName: String? = null,
)
