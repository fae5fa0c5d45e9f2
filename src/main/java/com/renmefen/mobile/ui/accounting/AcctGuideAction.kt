package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Action contextuelle. */
@JsonClass(generateAdapter = false)
data class AcctGuideAction(
    val type: String? = null,
    val tone: String? = null,
    val headline: String? = null,
    val summary: String? = null,
    val steps: List<String>? = null,
    @Json(name = "suggest_refund") val suggestRefund: Boolean? = null,
)
