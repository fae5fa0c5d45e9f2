package com.renmefen.mobile.ui.stock

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Pure presentation logic — unit-testable. */
object StockLogic {
    /**
     * French symbols: comma as decimal mark and a space for grouping, so 1234.5 shows as "1
     * 234,5".
     */
    private val fr = DecimalFormatSymbols(Locale.FRANCE)

    fun qty(v: Double?): String {
        // Null, infinite and NaN show a dash instead of "null", "∞" or "NaN".
        if (v == null || v.isInfinite() || v.isNaN()) return "—"
        return DecimalFormat("#,##0.##", fr).format(v)
    }

    /** Available quantity, followed by the reserved quantity when it is positive. */
    fun availability(available: Double?, reserved: Double?): String {
        val a = qty(available) + " dispo."
        // The plural "s" is added only above 1, so 1 and 0.5 stay singular.
        if (reserved != null && reserved > 0) return "$a · ${qty(reserved)} réservé${if (reserved > 1) "s" else ""}"
        return a
    }

    /** min/max range summary, or null when neither is shown. */
    fun thresholds(min: Double?, max: Double?): String? {
        val parts = listOfNotNull(
            min?.let { "min ${qty(it)}" },
            max?.takeIf { it > 0 }?.let { "max ${qty(it)}" },
        )
        // When neither part applies, the empty join becomes null. A zero min is still shown, a
        // zero max is not.
        return parts.joinToString(" · ").ifBlank { null }
    }

    /**
     * Movement sign: +1 entrée (receipt/production/return), -1 sortie
     * (shipment/consumption), 0 otherwise.
     */
    fun direction(type: String?): Int = when (type) {
        "receipt", "production", "return" -> 1
        "shipment", "consumption" -> -1
        else -> 0
    }
}
