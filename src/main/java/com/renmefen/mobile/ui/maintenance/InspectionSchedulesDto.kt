/*
 * Wraps the inspection list found under the "items" key, and that list may itself be null.
 */
package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class InspectionSchedulesDto(
    val items: List<InspectionScheduleDto>?,
)
