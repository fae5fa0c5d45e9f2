/*
 * Holds a customer's commercial terms as decoded from JSON: discount and credit figures, payment
 * terms and method, a tax flag and a validity window. Every field is nullable with a null default,
 * so a key missing from the payload stays null instead of failing decoding.
 */
package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * With generateAdapter set to false, Moshi generates no adapter for this class. Snake_case keys
 * map through the Json names, the four rate and amount fields carry the FlexibleDouble marker, and
 * the validity dates stay as unparsed strings.
 */
@JsonClass(generateAdapter = false)
data class CustomerCommercial(
    val exists: Boolean? = null,
    @com.renmefen.mobile.data.FlexibleDouble @Json(name = "discount_rate") val discountRate: Double? = null,
    @Json(name = "payment_terms_days") val paymentTermsDays: Int? = null,
    @Json(name = "payment_method") val paymentMethod: String? = null,
    @com.renmefen.mobile.data.FlexibleDouble @Json(name = "credit_limit") val creditLimit: Double? = null,
    @Json(name = "is_taxable") val isTaxable: Boolean? = null,
    @com.renmefen.mobile.data.FlexibleDouble @Json(name = "early_payment_discount") val earlyPaymentDiscount: Double? = null,
    @com.renmefen.mobile.data.FlexibleDouble @Json(name = "late_payment_rate") val latePaymentRate: Double? = null,
    val notes: String? = null,
    @Json(name = "valid_from") val validFrom: String? = null,
    @Json(name = "valid_until") val validUntil: String? = null,
)
