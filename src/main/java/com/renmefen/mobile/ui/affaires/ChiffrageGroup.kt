/*
 * Decoded JSON group summary; every field except index may be null when absent.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageGroup(val index: Int, val label: String?, val number: String?, val frozen: Boolean?,
                          val lines: Int?, val cost: Double?, val sell: Double?, val detached: Int?)
