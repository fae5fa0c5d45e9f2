/*
 * Manager reference decoded from JSON, with every field nullable and defaulting to null.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AoManager(
    val id: Long? = null,
    val name: String? = null,
    val email: String? = null,
)
