/*
 * Carries a state's key, label and color from JSON, defaulting to empty.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class JulesBlockStateDto(
    val key: String = "",
    val label: String = "",
    val color: String = ""
)
