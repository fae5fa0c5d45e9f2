package com.renmefen.mobile.ui.customers

/**
 * Modèle normalisé générique d'une ligne de sous-onglet.
 */
internal data class SubRow(
    val key: String, val title: String, val subtitle: String?, val trailing: String?,
    val statusKey: String?, val statusText: String?, val route: String?,
    val remise: String? = null,   // badge remise
    val open: Boolean = false,     // ticket/document encore ouvert
)
