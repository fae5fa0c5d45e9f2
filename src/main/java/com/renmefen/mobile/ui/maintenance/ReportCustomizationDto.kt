package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Los @Json preservan los nombres snake_case del backend.

@JsonClass(generateAdapter = false)
data class ReportCustomizationDto(
    @Json(name = "hidden_result_ids") val hiddenResultIds: List<Long>? = null,
    val notes: String? = null,
    @Json(name = "result_highlights") val resultHighlights: Map<String, String>? = null
)
