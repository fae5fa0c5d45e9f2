/*
 * Moshi model of one customer bank account, exposing only a masked IBAN alongside its bank details
 * and status flags.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only id is non-null and has no default, so JSON without an id cannot yield an instance.
 */
@JsonClass(generateAdapter = false)
data class CustomerBankAccount(
    val id: Long,
    val label: String? = null,
    @Json(name = "bank_name") val bankName: String? = null,
    @Json(name = "account_holder") val accountHolder: String? = null,
    @Json(name = "iban_masked") val ibanMasked: String? = null,
    val bic: String? = null,
    @Json(name = "is_default") val isDefault: Boolean? = null,
    @Json(name = "is_active") val isActive: Boolean? = null,
)
