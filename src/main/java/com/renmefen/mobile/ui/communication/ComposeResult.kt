/*
 * Compose response; every field is nullable and defaults to null.
 */
package com.renmefen.mobile.ui.communication

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ComposeResult(
    val id: Long? = null,
    val status: String? = null,
    val attachments: Int? = null,
)
