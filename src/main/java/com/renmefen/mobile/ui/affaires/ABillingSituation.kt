/*
 * Holds one billing situation, with its identifiers, label, status, date and pre-tax total.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The JSON key final is read into isFinal, and totalHt is marked FlexibleDouble like the amounts
 * in ABilling.
 */
@JsonClass(generateAdapter = false)
data class ABillingSituation(
    val id: Long? = null,
    val uuid: String? = null,
    val number: String? = null,
    val label: String? = null,
    val status: String? = null,
    val date: String? = null,
    @FlexibleDouble @Json(name = "total_ht") val totalHt: Double? = null,
    @Json(name = "final") val isFinal: Boolean? = null,
)
