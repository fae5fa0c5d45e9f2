package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

/** Arborescence des dossiers. */
@JsonClass(generateAdapter = false)
data class GedTree(val tree: List<GedFolder>)
