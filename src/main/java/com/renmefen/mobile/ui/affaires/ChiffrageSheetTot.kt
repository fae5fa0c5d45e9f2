/*
 * Sheet totals of sell amount, cost and line count, each possibly null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageSheetTot(val sell: Double?, val cost: Double?, val lines: Int?)
