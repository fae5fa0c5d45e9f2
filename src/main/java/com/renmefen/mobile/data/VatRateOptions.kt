package com.renmefen.mobile.data

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * The VAT rates a form offers: the tenant's served rates (sales or purchase),
 * a caller-supplied fallback when none are served, and any rate the record being
 * edited already carries, so an existing value always stays selectable.
 */
object VatRateOptions {
    /**
     * Without this capability served() returns null, so options() falls back to the caller's
     * fallback list.
     */
    const val CAPABILITY = "config.vat_rates"
    /**
     * Purchase forms fall back to the sales rates when this is missing or when the purchase set is
     * empty.
     */
    const val PURCHASE_CAPABILITY = "config.purchase_vat_rates"

    /** The purchase-side rates (`purchaseVatRates`) when [PURCHASE_CAPABILITY] is
     *  granted and the set is not empty; otherwise the sales set from [served]. */
    fun servedPurchase(store: AuthStore): List<VatRateDto>? =
        store.currentTenant?.purchaseVatRates
            ?.takeIf { store.hasCapability(PURCHASE_CAPABILITY) && it.isNotEmpty() }
            ?: served(store)

    /** The tenant's sales rates (`vatRates`), or null without [CAPABILITY]. */
    fun served(store: AuthStore): List<VatRateDto>? =
        if (store.hasCapability(CAPABILITY)) store.currentTenant?.vatRates else null

    /** The served rates (or [fallback] when none of them parse), plus every rate in
     *  [extra] — so an existing value always renders. Distinct and ascending. */
    fun options(
        served: List<VatRateDto>?,
        fallback: List<Double>,
        extra: List<Double?> = emptyList(),
    ): List<Double> {
        // A numeric rate wins over value; "7,7" reads as 7.7 and unreadable entries drop out.
        // Served rates skip the 0–100 check that extras get.
        val base = served?.mapNotNull { it.rate ?: it.value?.replace(',', '.')?.toDoubleOrNull() }
            ?.ifEmpty { fallback } ?: fallback
        // A percent outside [0,100] is invalid input, not an option — keep it out of the picker.
        val extras = extra.filterNotNull().filter { it in 0.0..100.0 }
        // distinctBy keeps the first of each key, so a served rate wins over an equal extra (7.7
        // vs 7.7000001) before sorting.
        return (base + extras).distinctBy { key(it) }.sorted()
    }

    /**
     * The options a line VAT picker offers: the [current] value's own rate unioned
     * into the served set. Null when the served set is missing, empty or holds no
     * readable rate.
     */
    fun lineOptions(served: List<VatRateDto>?, current: String?): List<Double>? =
        served?.takeIf {
            // Without a readable rate, options() would find an empty fallback and offer only the
            // current value. Null is returned instead.
            it.isNotEmpty() && it.any { d -> (d.rate ?: d.value?.replace(',', '.')?.toDoubleOrNull()) != null }
        }?.let { options(it, emptyList(), listOf(parse(current))) }

    /** A stored rate text → its percentage. Accepts a comma as decimal separator;
     *  absent or unreadable text is null. */
    fun parse(text: String?): Double? = text?.trim()?.replace(',', '.')?.toDoubleOrNull()

    /** A rate's on-screen label. Prefers the served `label` for the rate, else the
     *  [wire] form with a decimal comma and a percent sign. */
    fun label(rate: Double, served: List<VatRateDto>? = null): String =
        served?.firstOrNull { d ->
            (d.rate ?: d.value?.replace(',', '.')?.toDoubleOrNull())?.let { r -> key(r) == key(rate) } == true
        }?.label
            ?: "${wire(rate).replace('.', ',')} %"

    /** The wire/value form of a rate — its canonical string (`20`, `19`, `7.7`):
     *  whole rates without decimals, fractional ones without trailing zeros. */
    fun wire(rate: Double): String =
        if (rate % 1.0 == 0.0) rate.toLong().toString() else BigDecimal(rate.toString()).stripTrailingZeros().toPlainString()

    /** The option to adopt by default: the preferred value when offered, else 20 %,
     *  else the last option, else 20. */
    fun defaultRate(options: List<Double>, preferred: Double? = null): Double =
        options.firstOrNull { preferred != null && key(it) == key(preferred) }
            ?: options.firstOrNull { key(it) == key(20.0) }
            ?: options.lastOrNull()
            ?: 20.0

    /** The offered rate closest to [v], else the [defaultRate]. */
    fun nearest(v: Double?, options: List<Double>): Double =
        if (v != null) options.minByOrNull { abs(it - v) } ?: defaultRate(options)
        else defaultRate(options)

    /** Whether two rates are the same on the three-decimal key. */
    fun same(a: Double, b: Double): Boolean = key(a) == key(b)

    /**
     * Three decimals: 7.75 gives 7750 and 7.8 gives 7800, but 19.0001 and 19.0 both give 19000 and
     * count as the same rate.
     */
    private fun key(v: Double): Long = (v * 1000).roundToLong() // 3-decimal key: 7.75 stays distinct from 7.8
}
