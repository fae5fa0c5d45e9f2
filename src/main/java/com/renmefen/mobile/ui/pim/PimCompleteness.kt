package com.renmefen.mobile.ui.pim

import com.squareup.moshi.JsonClass

/** Indicateur de complétude d'une fiche produit, tel que rendu par le back. */
@JsonClass(generateAdapter = false)
data class PimCompleteness(
    val key: String? = null,
    val label: String? = null,
    val value: String? = null,
)
