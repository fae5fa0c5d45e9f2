package com.renmefen.mobile.ui.customers

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Affaire d'un client. */
@JsonClass(generateAdapter = false)
data class CustAffaire(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val priority: String? = null,
    val progress: Int? = null,
    val date: String? = null,
)
