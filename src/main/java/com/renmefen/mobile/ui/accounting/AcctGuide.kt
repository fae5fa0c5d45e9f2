package com.renmefen.mobile.ui.accounting

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Assistant comptable : déclaration + plan. */
@JsonClass(generateAdapter = false)
data class AcctGuide(
    @Json(name = "exigibility_hint") val exigibilityHint: String? = null,
    val declaration: AcctGuideDeclaration? = null,
    val plan: AcctGuidePlan? = null,
)
