package com.renmefen.mobile.ui.accounting

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** CA3 VAT return. The French JSON keys are part of the API contract. */
@JsonClass(generateAdapter = false)
data class AcctCa3(
    @FlexibleDouble @Json(name = "ca_total_comptable") val caTotal: Double? = null,
    @FlexibleDouble @Json(name = "tva_collectee_total") val collectee: Double? = null,
    @FlexibleDouble @Json(name = "tva_deductible_total") val deductible: Double? = null,
    @FlexibleDouble @Json(name = "tva_intracom_due") val intracom: Double? = null,
    @FlexibleDouble @Json(name = "solde_a_payer") val aPayer: Double? = null,
    @FlexibleDouble @Json(name = "solde_en_credit") val credit: Double? = null
)
