package com.renmefen.mobile.ui.leaves

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Justificatif joint à une demande de congé (aussi servi avec les éléments « À valider »). */
@JsonClass(generateAdapter = false)
data class LeaveAttachment(
    val id: Long? = null,
    val name: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    @Json(name = "download_url") val downloadUrl: String? = null,
)
