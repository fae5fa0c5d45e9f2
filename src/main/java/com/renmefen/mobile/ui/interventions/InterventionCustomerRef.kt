package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.JsonClass

/** Kliyan nan yon entèvansyon. */
@JsonClass(generateAdapter = false)
data class InterventionCustomerRef(
    val uuid: String?,
    val name: String?,
    val phone: String?,
    val mobile: String?,
)
