package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Opération du catalogue (AiHistory.catalog). */
@JsonClass(generateAdapter = false)
data class AiCatalogOp(
    val op: String,
    val label: String? = null,
    val group: String? = null,
    val icon: String? = null,
    val dangerous: Boolean? = null,
    val undoable: Boolean? = null,
)
