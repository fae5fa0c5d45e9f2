package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/**
 * Réponse « Coef » : `applied` = lignes touchées, `targets` = lignes éligibles.
 */
@JsonClass(generateAdapter = false)
data class CoefApplied(val applied: Int? = null, val targets: Int? = null)
