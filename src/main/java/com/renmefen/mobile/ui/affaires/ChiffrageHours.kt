/*
 * Decoded JSON hour figures; any of the five values may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageHours(val planned: Double?, val approved: Double?, val pending: Double?,
                          val rate: Double?, val drift: Double?)
