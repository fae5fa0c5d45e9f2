package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Ligne attendue d'une réception. */
@JsonClass(generateAdapter = false)
data class DocReceiveLine(
    @Json(name = "line_id") val lineId: Long,
    val reference: String? = null,
    val description: String? = null,
    val unit: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    @FlexibleDouble @Json(name = "quantity_received") val quantityReceived: Double? = null,
    @FlexibleDouble val remaining: Double? = null,
)
