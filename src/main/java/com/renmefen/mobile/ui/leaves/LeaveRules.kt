package com.renmefen.mobile.ui.leaves

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Limites du motif et des pièces jointes servies par le backend. */
@JsonClass(generateAdapter = false) data class LeaveRules(
    @Json(name = "reason_max") val reasonMax: Int? = null,
    @Json(name = "attachment_max_kb") val attachmentMaxKb: Int? = null,
    @Json(name = "attachment_mimetypes") val attachmentMimetypes: List<String>? = null,
    @Json(name = "attachment_max_files") val attachmentMaxFiles: Int? = null,
)
