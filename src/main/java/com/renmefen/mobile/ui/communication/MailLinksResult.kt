package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/**
 * `{ links: [MailLink] }`.
 */
@JsonClass(generateAdapter = false)
internal data class MailLinksResult(
    val links: List<MailLink>? = null,
)
