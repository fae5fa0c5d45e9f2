/*
 * Carries a suggested reply text and its tone, either null when missing.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MailReply(
    val reply: String? = null,
    val tone: String? = null,
)
