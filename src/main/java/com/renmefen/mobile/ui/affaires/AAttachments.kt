/*
 * Wraps the list of attachment items; the list itself may be null.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AAttachments(
    val items: List<AAttachment>? = null,
)
