package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/** A mail folder with its message counts. */
@JsonClass(generateAdapter = false)
data class MailFolder(
    val id: Long? = null,
    val name: String,
    val count: Int? = null,
    val unread: Int? = null,
)
