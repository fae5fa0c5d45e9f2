package com.renmefen.mobile.ui.appelsoffres

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Point d'entrée GED de l'AO : le dossier racine. */
@JsonClass(generateAdapter = false)
data class AoGed(
    @Json(name = "root_folder_id") val rootFolderId: Long? = null,
)
