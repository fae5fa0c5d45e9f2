/*
 * Carries an email send: account, recipients, subject, body, nullable file_uuids and folder_ids
 * lists, and a mode string.
 */
package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class GedShareEmailBody(
    val account: String,
    val to: List<String>,
    val subject: String,
    val body: String,
    @Json(name = "file_uuids") val fileUuids: List<String>?,
    @Json(name = "folder_ids") val folderIds: List<Long>?,
    val mode: String,
)
