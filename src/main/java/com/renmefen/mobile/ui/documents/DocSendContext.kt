package com.renmefen.mobile.ui.documents

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Contexte d'envoi d'un document. */
@JsonClass(generateAdapter = false)
data class DocSendContext(
    @Json(name = "can_send") val canSend: Boolean?,
    val accounts: List<DocEmailAccount>?,
    @Json(name = "default_account_id") val defaultAccountId: Long?,
    val contacts: List<DocContact>?,
    @Json(name = "default_to") val defaultTo: List<String>?,
    val subject: String?,
    val body: String?,
)
