package com.renmefen.mobile.ui.projects

import com.squareup.moshi.JsonClass

/** Statut et libellé d'une entrée de temps. */
@JsonClass(generateAdapter = false)
data class ProjectTimeStatusResult(
    val status: String? = null,
    val label: String? = null,
)
