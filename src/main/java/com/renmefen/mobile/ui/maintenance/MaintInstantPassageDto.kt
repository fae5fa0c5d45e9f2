/*
 * Holds one scheduled passage decoded from JSON; every field may be absent.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintInstantPassageDto(
    val uuid: String? = null,
    @Json(name = "passage_number") val passageNumber: Int? = null,
    @Json(name = "scheduled_date") val scheduledDate: String? = null,
    val status: String? = null
)
