package com.renmefen.mobile.ui.customers

import com.squareup.moshi.JsonClass

// =====================================================================
// Facettes des sous-listes d'un client (documents / affaires /
// appels d'offres / tickets).
// =====================================================================

@JsonClass(generateAdapter = false)
data class SubFacet(val value: String, val label: String? = null, val count: Int? = null)
