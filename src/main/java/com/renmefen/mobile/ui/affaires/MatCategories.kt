package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

// Catégories matériaux.
@JsonClass(generateAdapter = false)
data class MatCategories(val categories: List<MatCategoryRef>? = null)
