package com.renmefen.mobile.ui.components

import com.squareup.moshi.JsonClass

/**
 * No generated adapter either. field and ref have no default and must be present in the JSON.
 */
@JsonClass(generateAdapter = false)
/** Une source de pièce jointe : ref à rapporter dans [field] + informations d'affichage. */
data class MailAttachmentSource(
    val kind: String? = null,
    val field: String,
    val ref: String,
    val title: String? = null,
    val subtitle: String? = null,
    val date: String? = null,
    val customer: String? = null,
    val filename: String? = null,
)
