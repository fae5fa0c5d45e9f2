/*
 * Quote entry decoded from JSON, keyed by a required uuid, with an optional pre-tax total read
 * through FlexibleDouble.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoQuote(
    val uuid: String,
    val number: String? = null,
    val label: String? = null,
    val status: String? = null,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double? = null,
    val date: String? = null,
    @Json(name = "is_main") val isMain: Boolean? = null,
)
