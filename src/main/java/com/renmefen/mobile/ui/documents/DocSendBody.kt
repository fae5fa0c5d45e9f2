package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Corps d'envoi : { account_id, to, subject, body, attach_pdf }. */
@JsonClass(generateAdapter = false)
data class DocSendBody(
    @Json(name = "account_id") val accountId: Long,
    val to: List<String>,
    val subject: String,
    val body: String,
    @Json(name = "attach_pdf") val attachPdf: Boolean = true,
)
