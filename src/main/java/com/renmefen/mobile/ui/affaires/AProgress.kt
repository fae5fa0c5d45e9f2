/*
 * Pairs a uuid with an integer progress value; either may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AProgress(
    val uuid: String? = null,
    val progress: Int? = null,
)
