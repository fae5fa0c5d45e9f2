package com.renmefen.mobile.ui.projects

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Dossier média d'une tâche. Lecture seule, tolérant : tout champ absent reste nul.
 */
@JsonClass(generateAdapter = false)
data class ProjectTaskMedia(
    @Json(name = "folder_id") val folderId: Long? = null,
    val items: List<ProjectTaskMediaItem>? = null,
)
