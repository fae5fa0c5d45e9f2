package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.JsonClass

/**
 * Totaux matériel : vente, coût et marge.
 */
@JsonClass(generateAdapter = false)
data class MatTotals(
    /** Total vente. */
    @FlexibleDouble val sell: Double? = null,
    /** Total coût. */
    @FlexibleDouble val cost: Double? = null,
    /** Marge. */
    @FlexibleDouble val margin: Double? = null,
)
