/*
 * Holds one preview entry; before and after stay untyped, so JSON numbers arrive as Double.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiPreview(
    val index: Int? = null,
    val label: String? = null,
    val warning: String? = null,
    val note: String? = null,
    val before: Any? = null,
    val after: Any? = null,
)
