/*
 * Holds one share sender decoded by Moshi; only id is required, and the other fields may be null.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareSender(
    val id: String,
    val label: String? = null,
    val email: String? = null,
    val kind: String? = null,
)
