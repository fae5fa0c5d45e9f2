/*
 * Quoted totals of sell amount, line count, pending amount and rate, all nullable.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageQuoted(val sell: Double?, val lines: Int?, val pending: Double?, val rate: Double?)
