/*
 * Pairs an optional key with a label; either stays null when absent.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireAoType(
    val key: String? = null,
    val label: String? = null
)
