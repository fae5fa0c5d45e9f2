/*
 * Describes one preview row of a to-do item; id is Any? and so is not tied to one JSON type.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class TodoPreviewLine(
    val id: Any? = null,
    val label: String? = null,
    val detail: String? = null,
    val problem: String? = null,
    val warning: String? = null,
)
