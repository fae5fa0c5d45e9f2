package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// Corps JSON du déplacement de documents vers un dossier.
@JsonClass(generateAdapter = false)
data class GedMoveBody(val uuids: List<String>, @Json(name = "folder_id") val folderId: Long?)
