package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse du chiffrage d'une affaire. Elle porte les totaux dans un champ
 *  `totals` aplati ainsi que le droit d'écriture `can_edit`. L'ancienne forme
 *  (sous-objet `grid`) reste lue en repli. */
@JsonClass(generateAdapter = false)
data class AffaireChiffrage(
    /** Compteurs de complétude du chiffrage. */
    val statistics: ChiffrageStats?,
    /** Groupes du chiffrage. Repli sur l'imbrication `grid.groups` de l'ancienne forme. */
    val groups: List<ChiffrageGroup>?,
    /** SYNTHESE — HT / remise / net / TVA / TTC. Layout aplati. */
    val totals: ChiffrageTotals?,
    /** Lignes aplaties (sections + détails). */
    val lines: List<ChiffrageLine>?,
    /** En-tête d'affaire. */
    val affaire: ChiffrageOwner? = null,
    /** Droit d'écriture : pilote la visibilité de la saisie. */
    @Json(name = "can_edit") val canEdit: Boolean? = null,
    /** Codes de prestation applicables. */
    @Json(name = "labor_codes") val laborCodes: List<ChiffrageLaborCode>? = null,
    val grid: ChiffrageGrid? = null,
) {
    /** Groupes effectifs, toutes formes confondues ; même logique que [effectiveTotals]. */
    val effectiveGroups: List<ChiffrageGroup>
        get() = groups ?: grid?.groups ?: emptyList()

    /** Totaux effectifs, toutes formes confondues. */
    val effectiveTotals: ChiffrageTotals?
        get() = totals ?: grid?.totals
}
