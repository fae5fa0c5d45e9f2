/*
 * Request body for emailing several documents, listed by uuid, in one message from the given
 * account; both attachment flags default to true.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocGroupSendBody(
    val uuids: List<String>,
    @Json(name = "account_id") val accountId: Long,
    val to: List<String>,
    val subject: String,
    val body: String,
    @Json(name = "attach_pdf") val attachPdf: Boolean = true,
    @Json(name = "attach_files") val attachFiles: Boolean = true,
)
