/*
 * Describes a draft attachment by optional name, MIME type and byte size.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class DraftAttachment(
    val name: String? = null,
    val mime: String? = null,
    val size: Long? = null,
)
