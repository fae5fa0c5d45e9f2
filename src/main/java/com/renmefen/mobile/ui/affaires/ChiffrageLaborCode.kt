/*
 * Decoded labor code; only code is required, other fields default to null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ChiffrageLaborCode(val code: String, val label: String? = null, val category: String? = null,
                              val mapped: Boolean? = null)
