package com.renmefen.mobile.ui.ged

/** Éléments à partager : des fichiers (uuids), des dossiers (ids), ou les
 *  deux, avec un [title]. */
data class GedShareTarget(
    val fileUuids: List<String> = emptyList(),
    val folderIds: List<Long> = emptyList(),
    val title: String,
)
