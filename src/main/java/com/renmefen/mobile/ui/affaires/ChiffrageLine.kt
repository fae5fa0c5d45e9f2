/*
 * Models one costing line as decoded from JSON with Moshi, and derives its discount figures from
 * the stored amounts. A line counts as frozen when isLocked is true or lockedAt is set. The
 * getters build on each other: gross falls back from grossSell to totalSell to zero, and discAmt,
 * discPct and netSell are computed from gross. Stored server values win over recomputed ones
 * wherever both exist.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.ui.components.LineDiscount
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The parameters up to showInClient have no defaults, so code that builds a line must pass them
 * all, even as null. The later parameters default to null.
 */
@JsonClass(generateAdapter = false)
data class ChiffrageLine(
    val id: Long,
    @Json(name = "group_index") val groupIndex: Int?,
    @Json(name = "group_label") val groupLabel: String?,
    val type: String?,
    val nature: String?,
    val category: String?,
    val designation: String?,
    val unit: String?,
    val quantity: Double?,
    @Json(name = "cost_unit") val costUnit: Double?,
    val coef: Double?,
    @Json(name = "sell_unit") val sellUnit: Double?,
    @Json(name = "total_cost") val totalCost: Double?,
    @Json(name = "total_sell") val totalSell: Double?,
    @Json(name = "labor_hours") val laborHours: Double?,
    @Json(name = "labor_code") val laborCode: String?,
    @Json(name = "is_detached") val isDetached: Boolean?,
    @Json(name = "is_locked") val isLocked: Boolean?,
    @Json(name = "show_in_client") val showInClient: Boolean?,
    val code: String? = null,
    @Json(name = "code_source") val codeSource: String? = null,
    @Json(name = "category_id") val categoryId: Long? = null,
    @Json(name = "sort_order") val sortOrder: Int? = null,
    // Remise
    @Json(name = "calc_mode") val calcMode: String? = null,
    @Json(name = "discount_type") val discountType: String? = null,
    @Json(name = "discount_value") val discountValue: Double? = null,
    @Json(name = "gross_sell") val grossSell: Double? = null,
    @Json(name = "discount_amount") val discountAmount: Double? = null,
    @Json(name = "section_id") val sectionId: Long? = null,
    @Json(name = "dpgf_role") val dpgfRole: String? = null,
    @Json(name = "dpgf_code") val dpgfCode: String? = null,
    @Json(name = "section_qty") val sectionQty: Double? = null,
    // Chiffrage gelé
    @Json(name = "locked_at") val lockedAt: String? = null,
    val notes: String? = null,
) {
    /** Ligne gelée (chiffrage verrouillé). */
    val isFrozen: Boolean get() = isLocked == true || lockedAt != null

    // A null calcMode is checked as an empty string. A percent line forces discAmt and discPct to
    // zero. Example: with grossSell 120, totalSell null, discountAmount 20 and a non-percent mode,
    // gross is 120, discAmt is 20 and netSell is 100. If totalSell is set, netSell returns it
    // unchanged.
    val isPercentLine: Boolean get() = LineDiscount.isPercentMode(calcMode ?: "")

    /** Prix de vente brut (avant remise). */
    val gross: Double get() = grossSell ?: totalSell ?: 0.0

    /** Montant de remise. */
    val discAmt: Double
        get() = if (isPercentLine) 0.0 else (discountAmount ?: LineDiscount.amount(gross, discountType, discountValue))

    /** Pourcentage de remise. */
    val discPct: Double
        get() = if (isPercentLine || discAmt <= 0.0) 0.0 else
            if (discountType == "percent") LineDiscount.percent(gross, "percent", discountValue)
            else LineDiscount.percentFromAmount(discAmt, gross)

    /** Vente nette. */
    val netSell: Double get() = totalSell ?: (gross - discAmt)

    /** PU net effectif. */
    val netUnit: Double? get() = LineDiscount.netUnit(sellUnit, gross, netSell)
}
