package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Cible native d'un élément « À faire » : module et uuid de l'enregistrement. */
@JsonClass(generateAdapter = false)
data class TodoTarget(
    val module: String? = null,
    val uuid: String? = null,
)
