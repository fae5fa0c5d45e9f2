package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** Contexte de réception d'un document. */
@JsonClass(generateAdapter = false)
data class DocReceiveContext(
    val uuid: String? = null,
    val number: String? = null,
    val status: String? = null,
    val lines: List<DocReceiveLine>? = null,
)
