package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/** Folder list. */
@JsonClass(generateAdapter = false)
data class MailFolders(
    val total: Int? = null,
    val unread: Int? = null,
    val folders: List<MailFolder>? = null,
)
