package com.renmefen.mobile.ui.customers

/** Résultat normalisé d'un chargement de sous-onglet (liste plate). */
internal data class SubPage(
    val rows: List<SubRow>,
    val hasMore: Boolean,
    val total: Int?,
    val statuses: List<SubFacet>,
    val summary: String?,
    val can: Map<String, Boolean>? = null,
)
