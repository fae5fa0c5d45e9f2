/*
 * Module entry with a required code and an optional name, with Moshi code generation turned off.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class ModuleDto(
    val code: String,
    val name: String?,
)
