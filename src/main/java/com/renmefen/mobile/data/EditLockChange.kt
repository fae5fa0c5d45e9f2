/*
 * Moshi model of one change in an edit-lock draft. saved and draft are Any?, so they hold whatever
 * JSON value arrives, whether a string, number, boolean, list, map or null.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EditLockChange(
    val kind: String? = null,
    val key: String? = null,
    val label: String? = null,
    val saved: Any? = null,
    val draft: Any? = null,
    val emptied: Boolean? = null,
    @Json(name = "changed_since_read") val changedSinceRead: Boolean? = null,
    val fields: List<EditLockLineField>? = null,
)
