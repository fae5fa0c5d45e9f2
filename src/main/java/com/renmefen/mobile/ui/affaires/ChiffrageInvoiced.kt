/*
 * Decoded invoicing figures; total, remaining and rate may each be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageInvoiced(val total: Double?, val remaining: Double?, val rate: Double?)
