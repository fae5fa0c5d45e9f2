/*
 * Carries the billing figures of an affaire, with situations and retention amounts read as
 * nullable doubles. The marche value keeps whatever JSON shape arrived, and marcheAmount reduces
 * it to one number.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Données de facturation : situations, retenue de garantie, avenants. */
@JsonClass(generateAdapter = false)
data class ABilling(
    val situations: List<ABillingSituation>? = null,
    val marche: Any? = null,
    @FlexibleDouble val billed: Double? = null,
    @FlexibleDouble val remaining: Double? = null,
    @FlexibleDouble @Json(name = "retention_rate") val retentionRate: Double? = null,
    @FlexibleDouble @Json(name = "retention_held") val retentionHeld: Double? = null,
    @Json(name = "retention_released_at") val retentionReleasedAt: String? = null,
    @FlexibleDouble @Json(name = "amendments_total") val amendmentsTotal: Double? = null,
) {
    /** Montant du marché extrait de marche (Number, String ou Map { total, amount, ... }). */
    val marcheAmount: Double?
        get() {
            // A numeric string such as "12.5" gives 12.5, and an unparsable string gives null,
            // like any other unhandled type.
            return when (val m = marche) {
                is Number -> m.toDouble()
                is String -> m.toDoubleOrNull()
                is Map<*, *> -> {
                    // Keys are tried in this order, and a key is used only if its value is a
                    // Number, so {"total": null, "amount": 1200} gives 1200.0, while a string
                    // "1000" is skipped.
                    listOf("total", "amount", "total_ht", "amount_ht")
                        .firstNotNullOfOrNull { key -> (m[key] as? Number)?.toDouble() }
                }
                else -> null
            }
        }
}
