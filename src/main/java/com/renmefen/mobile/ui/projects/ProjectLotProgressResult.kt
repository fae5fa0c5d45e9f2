/*
 * Holds a lot's progress value and progress mode as parsed from a JSON response, both optional.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ProjectLotProgressResult(
    @FlexibleDouble val progress: Double? = null,
    @Json(name = "progress_mode") val progressMode: String? = null,
)
