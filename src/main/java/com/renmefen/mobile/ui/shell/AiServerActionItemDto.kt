/*
 * Models one entry of an action's items list. Its id is Any?, so the JSON may carry any value type
 * there.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AiServerActionItemDto(
    val id: Any? = null,
    val label: String? = null,
    val detail: String? = null,
    val problem: String? = null,
    val warning: String? = null,
)
