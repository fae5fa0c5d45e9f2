package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/**
 * `{ uuid, read }`.
 */
@JsonClass(generateAdapter = false)
data class MailReadResult(
    val uuid: String? = null,
    val read: Boolean? = null,
)
