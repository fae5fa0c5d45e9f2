package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

/**
 * A null blocked counts as not blocked. mediaUuid needs a 36-character hex-or-dash segment between
 * "/media/" and a following slash, otherwise it is null.
 */
@JsonClass(generateAdapter = false)
data class MailAttachment(
    val uuid: String? = null,
    val name: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    val url: String? = null,
    val blocked: Boolean? = null,
) {
    /** Forwardable only when it has both a uuid and a url, and is not blocked. */
    val isForwardable: Boolean get() = uuid != null && url != null && blocked != true

    /** Media uuid extracted from the URL path `/media/<uuid>/`. */
    val mediaUuid: String?
        get() = url?.let { Regex("/media/([0-9a-fA-F-]{36})/").find(it)?.groupValues?.get(1) }
}
