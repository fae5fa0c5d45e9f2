/*
 * One layout module; only id is required, and the other fields default to null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class LayoutModule(
    val id: String,
    val label: String? = null,
    val icon: String? = null,
    val locked: Boolean? = null
)
