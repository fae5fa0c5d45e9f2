package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/** Result of a bulk mail action: `{ count }`. `null` if not echoed. */
@JsonClass(generateAdapter = false)
data class MailBulkResult(
    val count: Int? = null,
)
