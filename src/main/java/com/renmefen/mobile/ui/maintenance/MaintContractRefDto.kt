package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Référence allégée à un contrat de maintenance. */
@JsonClass(generateAdapter = false)
data class MaintContractRefDto(
    val uuid: String? = null,
    val reference: String? = null,
    val name: String? = null,
    @Json(name = "customer_site") val customerSite: String? = null
)
