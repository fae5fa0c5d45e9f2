package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Type d'élément servi avec la boîte « À valider » : clé, libellé et nombre d'éléments. */
@JsonClass(generateAdapter = false)
data class TodoType(
    val key: String? = null,
    val label: String? = null,
    val count: Int? = null,
)
