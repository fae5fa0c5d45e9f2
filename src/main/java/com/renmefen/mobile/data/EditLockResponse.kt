package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Edit-lock payload: the current lock, saved drafts and snapshots.
 * `snapshots` stays [Any] because its shape is not fixed.
 */
@JsonClass(generateAdapter = false)
data class EditLockResponse(
    val status: String? = null,
    val lock: EditLockInfo? = null,
    val drafts: List<EditLockDraftItem>? = null,
    val snapshots: Any? = null,
    @Json(name = "drafts_latest_id") val draftsLatestId: Long? = null,
    val message: String? = null,
)
