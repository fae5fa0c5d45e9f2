package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** A VAT rate as the api serves it in the tenant's rate lists. */
@JsonClass(generateAdapter = false)
data class VatRateDto(
    @FlexibleDouble val rate: Double? = null,
    val value: String? = null,
    val label: String? = null,
)
