package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Dossier GED. */
@JsonClass(generateAdapter = false)
data class GedFolder(
    val id: Long,
    val name: String,
    val slug: String?,
    @Json(name = "parent_id") val parentId: Long?,
    val icon: String?,
    val color: String?,
    val access: String?,
    @Json(name = "is_system") val isSystem: Boolean?,
    @Json(name = "is_global") val isGlobal: Boolean?,
    @Json(name = "created_by") val createdBy: Long?,
    @Json(name = "shared_with") val sharedWith: List<GedShare>?,
    val children: List<GedFolder>?,
) {
    /** Libellé affiché : "Global" pour le dossier global, sinon le nom. */
    val displayName: String get() = if (isGlobal == true) "Global" else name
}
