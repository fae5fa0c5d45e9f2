/*
 * Holds one nature's amounts for the sheet, quoted and invoiced stages; the label and every amount
 * may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageNature(
    val nature: String,
    val label: String?,
    val sheet: Double?,
    val quoted: Double?,
    val invoiced: Double?,
)
