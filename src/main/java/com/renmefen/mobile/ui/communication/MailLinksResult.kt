package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/**
 * `{ links: [MailLink] }`.
 */
@JsonClass(generateAdapter = false)
data class MailLinksResult(
    val links: List<MailLink>? = null,
)
