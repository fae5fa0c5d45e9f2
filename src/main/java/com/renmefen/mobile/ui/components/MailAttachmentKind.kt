package com.renmefen.mobile.ui.components

import com.squareup.moshi.JsonClass

/**
 * No adapter is generated, so Moshi needs a reflective or custom adapter here.
 */
@JsonClass(generateAdapter = false)
/** Une rubrique des pièces jointes GED. */
data class MailAttachmentKind(
    val key: String,
    val label: String? = null,
    val icon: String? = null,
    val field: String? = null,
)
