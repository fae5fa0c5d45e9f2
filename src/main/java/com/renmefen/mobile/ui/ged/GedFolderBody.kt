package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Body push d'un dossier GED. */
@JsonClass(generateAdapter = false)
data class GedFolderBody(
    val name: String?,
    @Json(name = "parent_id") val parentId: Long?,
    val access: String?,
    @Json(name = "shared_with") val sharedWith: List<Long>?,
)
