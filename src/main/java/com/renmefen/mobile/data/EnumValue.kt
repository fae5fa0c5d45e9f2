package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** `{key, label, tone}` enum value. */
@JsonClass(generateAdapter = false)
data class EnumValue(
    val key: String,
    val label: String? = null,
    val tone: String? = null,
)
