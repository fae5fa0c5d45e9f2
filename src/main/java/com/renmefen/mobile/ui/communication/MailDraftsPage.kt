package com.renmefen.mobile.ui.communication

import com.renmefen.mobile.data.PageMetaDto
import com.squareup.moshi.JsonClass

/** Mail drafts page. */
@JsonClass(generateAdapter = false)
data class MailDraftsPage(
    val items: List<MailDraftItem>? = null,
    val meta: PageMetaDto? = null,
)
