package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Appel d'offres d'un client. */
@JsonClass(generateAdapter = false)
data class CustAppelOffre(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @FlexibleDouble val budget: Double? = null,
    @Json(name = "ao_reference") val aoReference: String? = null,
    val date: String? = null,
    @Json(name = "is_open") val isOpen: Boolean? = null,
)
