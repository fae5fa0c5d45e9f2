package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/** Enveloppe des résultats de recherche de documents. */
@JsonClass(generateAdapter = false)
data class ADocHits(val items: List<ADocHit>? = null)
