/*
 * Moshi model of one edit-lock draft: who owns it and from which device, its status labels, its
 * list of changes and warnings, and its raw payload. JSON snake_case keys map to camelCase through
 * @Json names.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class EditLockDraftItem(
    val id: Long = 0,
    @Json(name = "user_name") val userName: String? = null,
    @Json(name = "is_mine") val isMine: Boolean? = null,
    val device: String? = null,
    @Json(name = "reason_label") val reasonLabel: String? = null,
    val status: String? = null,
    @Json(name = "saved_label") val savedLabel: String? = null,
    val changes: List<EditLockChange>? = null,
    val warnings: List<String>? = null,
    val payload: EditLockDraftPayload? = null,
)
