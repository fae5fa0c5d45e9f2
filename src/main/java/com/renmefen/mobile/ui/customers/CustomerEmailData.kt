/*
 * Models a customer email payload read from JSON with Moshi.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field defaults to null, so a missing key stays null; the JSON key can_write fills
 * canWrite.
 */
@JsonClass(generateAdapter = false)
data class CustomerEmailData(
    val accounts: List<CustomerEmailAccount>? = null,
    val recipients: List<CustomerEmailRecipient>? = null,
    val documents: List<CustomerEmailDoc>? = null,
    @Json(name = "can_write") val canWrite: Boolean? = null,
)
