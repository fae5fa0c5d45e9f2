/*
 * Decoded detail of one line: a required id, optional flags and nested detail objects.
 */
package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/**
 * Codegen is off here, so Moshi must decode this through a reflection-based adapter.
 */
@JsonClass(generateAdapter = false)
data class ChiffrageLineDetail(
    val id: Long,
    val frozen: Boolean? = null,
    val detached: Boolean? = null,
    val locked: Boolean? = null,
    val nature: String? = null,
    val coef: LineCoefDetail? = null,
    val labor: LineLaborDetail? = null,
    val purchase: LinePurchaseDetail? = null,
    val product: LineProductDetail? = null,
    val margin: LineMarginDetail? = null,
)
