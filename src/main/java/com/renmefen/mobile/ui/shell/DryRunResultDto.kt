package com.renmefen.mobile.ui.shell

import com.squareup.moshi.JsonClass

/** Résultat d'un dry-run de prévisualisation : nombre de messages correspondants et
 * examinés, échantillons et message éventuel. Tous les champs sont nullables. */
@JsonClass(generateAdapter = false)
data class DryRunResultDto(
    val matched: Int? = null,
    val scanned: Int? = null,
    val samples: List<DryRunSampleDto>? = null,
    val message: String? = null,
)
