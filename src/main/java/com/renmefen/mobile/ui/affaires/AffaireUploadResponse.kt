/*
 * Wraps an upload reply: the GedFile entry and the files_count value. Neither field has a default
 * value.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireUploadResponse(
    val file: GedFile?,
    @Json(name = "files_count") val filesCount: Int?,
)
