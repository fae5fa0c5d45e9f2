package com.renmefen.mobile.ui.ged

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** État de la sélection de partage renvoyé par le serveur : documents ±
 *  dossiers cochés, et capacité à les joindre comme fichier de message. */
@JsonClass(generateAdapter = false)
data class GedShareSelection(
    val files: List<GedShareSelFile>? = null,
    val folders: List<GedShareSelFolder>? = null,
    @Json(name = "attach_possible") val attachPossible: Boolean? = null,
    @Json(name = "attach_max_bytes") val attachMaxBytes: Long? = null,
)
