/*
 * Holds one project material decoded by Moshi, mapping snake_case keys like cost_price onto
 * camelCase properties.
 */
package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id lacks a default, so a caller constructing this must supply it; every other field
 * defaults to null.
 */
@JsonClass(generateAdapter = false)
data class ProjectMaterial(
    val id: Long,
    val label: String? = null,
    val reference: String? = null,
    @FlexibleDouble val quantity: Double? = null,
    val unit: String? = null,
    @FlexibleDouble @Json(name = "cost_price") val costPrice: Double? = null,
    @FlexibleDouble @Json(name = "sell_price") val sellPrice: Double? = null,
    val status: String? = null,
    @Json(name = "lot_id") val lotId: Long? = null,
    @Json(name = "created_at") val createdAt: String? = null
)
