/*
 * One field of a changed line, with its saved and draft values kept untyped as Any?.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EditLockLineField(
    val key: String? = null,
    val label: String? = null,
    val saved: Any? = null,
    val draft: Any? = null,
)
