package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Produit de la ligne et heures de pose. */
@JsonClass(generateAdapter = false)
data class LineProductDetail(
    val sku: String? = null,
    val name: String? = null,
    @param:FlexibleDouble @Json(name = "pose_hours") val poseHours: Double? = null,
)
