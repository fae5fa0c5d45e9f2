/*
 * Holds bank details as sent: an IBAN-on-file flag, a masked IBAN string and a BIC.
 */
package com.renmefen.mobile.ui.personalinfo

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false) data class PiBank(
    @Json(name = "has_iban") val hasIban: Boolean? = null,
    @Json(name = "iban_masked") val ibanMasked: String? = null,
    val bic: String? = null,
)
