/*
 * One block of a document's regulatory mentions, as listed in DocMentions.blocks, read from JSON.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocMentionBlock(
    val code: String,
    val label: String,
    val category: String? = null,
    val body: String,
    @Json(name = "vat_regime") val vatRegime: String? = null,
)
