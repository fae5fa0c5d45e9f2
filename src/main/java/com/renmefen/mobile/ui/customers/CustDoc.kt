/*
 * Moshi model of one customer document: only uuid must be present, every other field falls back to
 * null, and total and due are read through the FlexibleDouble qualifier.
 */
package com.renmefen.mobile.ui.customers

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class CustDoc(
    val uuid: String,
    val number: String? = null,
    val title: String? = null,
    val type: String? = null,
    @Json(name = "type_label") val typeLabel: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    @FlexibleDouble val total: Double? = null,
    @FlexibleDouble val due: Double? = null,
    val date: String? = null,
)
