/*
 * Holds one accounting guide plan decoded from JSON by Moshi: a label, guide lines, amounts, an
 * action and warnings. The amounts carry the FlexibleDouble qualifier, and every field is
 * nullable.
 */
package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter = false, Moshi builds no generated adapter for this class. Because every
 * field defaults to null, keys missing from the JSON leave those fields null.
 */
@JsonClass(generateAdapter = false)
data class AcctGuidePlan(
    val label: String? = null,
    @Json(name = "next_label") val nextLabel: String? = null,
    val lines: List<AcctGuideLine>? = null,
    @FlexibleDouble val due: Double? = null,
    @FlexibleDouble val credit: Double? = null,
    @FlexibleDouble val report: Double? = null,
    @Json(name = "report_from") val reportFrom: String? = null,
    @Json(name = "report_known") val reportKnown: Boolean? = null,
    val annual: Boolean? = null,
    @FlexibleDouble val acomptes: Double? = null,
    val action: AcctGuideAction? = null,
    val warnings: List<String>? = null,
)
