package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Remote config expense controls:
 *   affaire_field, customer_field, capture_mode, quick_max_receipts (all optional).
 */
@JsonClass(generateAdapter = false)
data class ConfigExpenseSettings(
    @Json(name = "affaire_field") val affaireField: String? = null,
    @Json(name = "customer_field") val customerField: String? = null,
    @Json(name = "capture_mode") val captureMode: String? = null,
    @Json(name = "quick_max_receipts") val quickMaxReceipts: Int? = null,
)
