package com.renmefen.mobile.ui.interventions

import com.squareup.moshi.JsonClass

/** Kategori d'intervention. */
@JsonClass(generateAdapter = false)
data class InterventionCategoryDto(
    val id: Long,
    val uuid: String,
    val name: String?,
    val color: String?,
)
