package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Bloc GED d'une affaire : dossier racine, nombre de fichiers et fichiers récents,
 * chacun pouvant être absent.
 */
@JsonClass(generateAdapter = false)
data class AffaireGed(
    @Json(name = "root_folder_id") val rootFolderId: Long?,
    @Json(name = "files_count") val filesCount: Int?,
    @Json(name = "recent_files") val recentFiles: List<GedFile>?,
)
