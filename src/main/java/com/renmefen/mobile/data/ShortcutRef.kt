package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** A shortcut entry identified by `type` + `ref`. */
@JsonClass(generateAdapter = false)
data class ShortcutRef(
    val type: String,
    val ref: String,
    val remove: Boolean? = null,
)
