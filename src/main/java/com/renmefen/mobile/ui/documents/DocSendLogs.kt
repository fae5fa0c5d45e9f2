package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/**
 * Send-log list body for a document, with an optional overall `status`.
 */
@JsonClass(generateAdapter = false)
data class DocSendLogs(val items: List<DocSendLog>? = null, val status: String? = null)
