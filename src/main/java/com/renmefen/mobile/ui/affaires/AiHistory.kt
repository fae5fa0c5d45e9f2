package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Liste des demandes + catalogue des opérations. */
@JsonClass(generateAdapter = false)
data class AiHistory(
    val items: List<AiRequestDto>? = null,
    val catalog: List<AiCatalogOp>? = null,
)
