package com.renmefen.mobile.ui.ged

import com.squareup.moshi.JsonClass

/** Réponse enveloppée contenant une liste de fichiers GED. */
@JsonClass(generateAdapter = false)
data class GedFiles(val files: List<GedFile>)
