/*
 * Nullable category list, nested inside MatGrouped under JSON key lots.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MatGroup(
    val categories: List<MatCategory>? = null,
)
