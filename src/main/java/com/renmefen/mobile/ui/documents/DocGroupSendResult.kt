/*
 * Decoded reply to a grouped send, with counts and per-document details, all optional.
 */
package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DocGroupSendResult(
    val sent: Int? = null,
    val attachments: Int? = null,
    val documents: List<DocGroupSentItem>? = null,
)
