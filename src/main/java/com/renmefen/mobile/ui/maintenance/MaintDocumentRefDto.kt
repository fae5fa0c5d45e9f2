package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.JsonClass

/**
 * Référence de document : uuid, numéro et statut.
 */
@JsonClass(generateAdapter = false)
data class MaintDocumentRefDto(
    val uuid: String?,
    val number: String?,
    val status: String?,
)
