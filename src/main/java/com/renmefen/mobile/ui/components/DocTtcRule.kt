package com.renmefen.mobile.ui.components

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Moteur de montants du document : montants de ligne, remise globale, port
 * d'en-tête et ventilation par taux, calculés en centimes avec arrondi HALF_UP.
 */
object DocTtcRule {

    private val HALF_UP = RoundingMode.HALF_UP

    // ----- helpers BigDecimal -----
    private fun bd(v: Double): BigDecimal =
        if (v.isInfinite() || v.isNaN()) BigDecimal.ZERO else BigDecimal(v.toString())

    // clé de taux (signé) à deux décimales
    private fun rateKey(rate: Double): BigDecimal = bd(rate).setScale(2, HALF_UP)

    /**
     * Rate in hundredths of a percent, from the rate rounded to two decimals: 20 gives 2000 and
     * 5.5 gives 550.
     */
    private fun bp(rate: Double): Long = rateKey(rate).movePointRight(2).toLong()

    // multiplicateur HT→TTC : 1 + taux/100 (6 décimales, signé ok)
    private fun factor(rate: Double): BigDecimal =
        BigDecimal.ONE.add(rateKey(rate).divide(BigDecimal(100), 6, HALF_UP))

    private fun toCents(v: BigDecimal): Long = v.setScale(2, HALF_UP).movePointRight(2).toLong()

    // ----- prix unitaire TTC -----

    /** Prix unitaire TTC arrondi à deux décimales. */
    fun unitPriceTtc(unitPriceHt: Double, rate: Double): BigDecimal =
        bd(unitPriceHt).setScale(4, HALF_UP).multiply(factor(rate)).setScale(2, HALF_UP)

    /** HT retrouvé depuis un prix unitaire TTC arrondi à deux décimales. */
    private fun unitPriceHtFromTtc(ttc: BigDecimal, rate: Double): BigDecimal =
        ttc.setScale(2, HALF_UP).divide(factor(rate), 10, RoundingMode.DOWN).setScale(4, HALF_UP)

    /**
     * Vrai si le HT unitaire se retrouve exactement depuis son prix TTC
     * arrondi : la ligne est alors traitée comme saisie en TTC.
     */
    fun isTtcPricedUnit(unitPriceHt: Double, rate: Double): Boolean {
        val normalized = bd(unitPriceHt).setScale(4, HALF_UP)
        // The line counts as TTC-priced when the HT survives the round trip to a two-decimal TTC
        // and back. At 20 %, 8.3333 gives 10.00 and then 8.3333 again, so it is TTC-priced. Round
        // HT prices such as 10.00 also pass this test.
        val retrieved = unitPriceHtFromTtc(unitPriceTtc(normalized.toDouble(), rate), rate)
        return retrieved.compareTo(normalized) == 0
    }

    // ----- TVA incluse dans un montant TTC : HALF_UP sur |v| puis signe -----
    private fun includedTax(ttc: Long, rate: Double): Long {
        val b = bp(rate)
        if (b == 0L || ttc == 0L) return 0L
        // Tax is ttc·b/(10000+b), rounded half up on the absolute value. For example, 1200 cents
        // at 2000 gives 200.
        val num = ttc * b
        val den = 10000L + b
        val q = (2L * Math.abs(num) + den) / (2L * den)
        return if (num < 0L) -q else q
    }

    // ----- TTC + TTC d'un montant HT au taux donné, HALF_UP signé -----
    private fun ttcWithHt(ttc: Long, ht: Long, rate: Double): Long {
        // Computes ttc + ht·(1+rate) in integers by scaling by 10000. For example, 1200 cents TTC
        // plus -100 cents HT at 20 % gives 1080.
        val num = 10000L * ttc + (10000L + bp(rate)) * ht
        val q = (2L * Math.abs(num) + 10000L) / (2L * 10000L)
        return if (num < 0L) -q else q
    }

    /** TVA d'une base HT, arrondi HALF_UP signé. */
    private fun taxOf(base: Long, rate: Double): Long {
        // For example, 1000 cents at 2000 gives 200.
        val num = bp(rate) * base
        val q = (Math.abs(num) + 5000L) / 10000L
        return if (num < 0L) -q else q
    }

    // Remise sur une base en centimes : un pourcentage est plafonné à 100 %,
    // un montant fixe à la base.
    private fun discount(baseCents: Long, type: String?, value: Double): Long {
        // The value is rounded to cents first. A null type, an unknown type, or a zero or negative
        // value gives no discount.
        val v = bd(value).setScale(2, HALF_UP)
        val t = if (type == "amount") "fixed" else type
        if (t == null || v.signum() <= 0) return 0L
        // For example, 10 % of 12345 cents is 12.345, which rounds to 1235 cents.
        val base = BigDecimal.valueOf(baseCents, 2)
        return when (t) {
            "percent" -> toCents(base.multiply(v.min(BigDecimal(100))).divide(BigDecimal(100)))
            // A credit note is a negative invoice. Keep its discount on the
            // same sign side so a «-10» document does not become a surcharge.
            "fixed" -> if (baseCents < 0L) {
                -toCents(v.min(base.abs()))
            } else {
                toCents(v.min(base))
            }
            else -> 0L
        }
    }

    // ----- ventilation proportionnelle arrondie HALF_UP, résidu sur l'élément
    // de plus gros poids (abs) -----
    private fun allocate(amount: Long, weights: List<Pair<Any, Long>>): Map<Any, Long> {
        // Every key appears in the result, starting at 0, in the order of the weights.
        val parts = LinkedHashMap<Any, Long>()
        weights.forEach { parts[it.first] = 0L }
        if (amount == 0L || weights.isEmpty()) return parts
        val total = weights.sumOf { it.second }
        // With zero total weight, the whole amount goes to the first key.
        if (total == 0L) {
            parts[weights.first().first] = amount
            return parts
        }
        var main = weights.first()
        // Ties keep the earliest weight.
        for (w in weights) if (Math.abs(w.second) > Math.abs(main.second)) main = w
        var left = amount
        for ((key, weight) in weights) {
            if (key == main.first) continue
            val num = amount * weight
            val q = (2L * Math.abs(num) + Math.abs(total)) / (2L * Math.abs(total))
            val part = if ((num < 0) xor (total < 0)) -q else q
            parts[key] = part
            left -= part
        }
        // The main key takes the remainder, so the parts always add up exactly to the amount. For
        // example, 100 over three equal weights gives 34, 33, 33.
        parts[main.first] = left
        return parts
    }

    // ---------------------------------------------------------------------------
    // Totaux document + ventilation
    // ---------------------------------------------------------------------------

    data class Line(
        val type: String,             // "shipping" pour le port
        val quantity: Double,
        val unitPriceHt: Double,
        val taxRate: Double,
        val discountType: String?,
        val discountValue: Double,
    )

    data class LineAmounts(
        val grossHt: Double,
        val discountHt: Double,
        val totalHt: Double,
        val totalTtc: Double,
    )

    private class Calc(
        val ttcPriced: Boolean,
        val cents: Long,              // montant net de la ligne : TTC si ttcPriced, sinon HT
        val grossHt: Long,
        val discountHt: Long,
        val htIfHtPriced: Long,
    )

    private fun line(l: Line): Calc {
        val rate = l.taxRate
        val qty = bd(l.quantity).setScale(4, HALF_UP)
        if (!isTtcPricedUnit(l.unitPriceHt, rate)) {
            val gross = toCents(bd(l.unitPriceHt).setScale(4, HALF_UP).multiply(qty))
            val disc = discount(gross, l.discountType, l.discountValue)
            return Calc(false, gross - disc, gross, disc, gross - disc)
        }
        /**
         * TTC-priced path: gross is in TTC cents and grossHt is derived from it. A percent
         * discount applies to the TTC.
         */
        val gross = toCents(unitPriceTtc(l.unitPriceHt, rate).multiply(qty))
        val grossHt = gross - includedTax(gross, rate)
        // fixed/amount = remise en montant HT, même pour une ligne saisie en TTC.
        val t = if (l.discountType == "amount") "fixed" else l.discountType
        val ttc = when (t) {
            "percent" -> gross - discount(gross, "percent", l.discountValue)
            "fixed" -> {
                // The fixed discount is HT, so it is turned into TTC before subtracting. For
                // example, gross 1200 at 20 % with 1.00 off gives 1080.
                val ttc = ttcWithHt(gross, -discount(grossHt, "fixed", l.discountValue), rate)
                // Une remise fixe ne pousse jamais le TTC de l'autre côté de zéro.
                if (gross >= 0 && ttc < 0 || gross < 0 && ttc > 0) 0L else ttc
            }
            else -> gross
        }
        val ht = ttc - includedTax(ttc, rate)
        /**
         * discountHt is grossHt minus the final HT, so it includes any rounding.
         */
        return Calc(true, ttc, grossHt, grossHt - ht, ht)
    }

    /**
     * Montants par ligne : remise globale répartie au prorata du HT de chaque
     * taux, port d'en-tête réparti au prorata des TTC nets par taux, puis HT
     * des lignes saisies en TTC réparti au prorata de leur TTC. Null pour une
     * ligne nulle, ou pour toutes si aucune ligne n'est calculée.
     */
    fun lineAmounts(lines: List<Line?>, discountType: String?, discountValue: Double, shippingHt: Double): List<LineAmounts?> {
        val calcs = lines.map { l ->
            l?.let { line(it) }
        }
        // Rates are keyed by their two-decimal string, so 20 and 20.0 share one bucket. The first
        // raw rate is kept, and first-seen order drives allocation ties.
        val rates = LinkedHashMap<String, Double>()
        val ttcGoods = HashMap<String, Long>()   // cents TTC
        val htGoods = HashMap<String, Long>()    // cents HT
        val ttcShip = HashMap<String, Long>()
        val htShip = HashMap<String, Long>()
        lines.forEachIndexed { i, l ->
            val calc = calcs[i] ?: return@forEachIndexed
            val key = rateKey(l!!.taxRate).toPlainString()
            rates.putIfAbsent(key, l.taxRate)
            val map = if (calc.ttcPriced) {
                if (l.type == "shipping") ttcShip else ttcGoods
            } else {
                if (l.type == "shipping") htShip else htGoods
            }
            map[key] = (map[key] ?: 0L) + calc.cents
        }
        // Returns one null per input line.
        if (rates.isEmpty()) return lines.map { null }

        fun v(m: Map<String, Long>, k: String) = m[k] ?: 0L

        // remise globale répartie au prorata du HT des articles par taux
        val htEq = rates.entries.map { (k, r) -> k to (v(ttcGoods, k) - includedTax(v(ttcGoods, k), r) + v(htGoods, k)) }
        val totalHt = htEq.sumOf { it.second }
        val globalDisc = discount(totalHt, discountType, discountValue)
        val allow = allocate(globalDisc, htEq)

        // poids TTC nets (après remise globale) par taux, pour le port d'en-tête
        val weights = rates.entries.map { (k, r) ->
            k to ttcWithHt(v(ttcGoods, k), v(htGoods, k) - (allow[k] ?: 0L), r)
        }
        val headerCents = toCents(bd(shippingHt))
        val headerAmounts: Map<Any, Long> = when {
            headerCents == 0L -> emptyMap()
            // With zero total weight, all header shipping goes to the first rate.
            weights.sumOf { it.second } == 0L -> mapOf(weights.first().first to headerCents)
            else -> allocate(headerCents, weights)
        }
        // Indexed like the input, so null lines stay null.
        val out = arrayOfNulls<LineAmounts>(lines.size)
        rates.forEach { (key, rate) ->
            val factoredTtc = v(ttcGoods, key) + v(ttcShip, key)
            val factoredHt = v(htGoods, key) + v(htShip, key) + (headerAmounts[key] ?: 0L)
            val netHt = factoredHt - (allow[key] ?: 0L)
            // HT du taux recalculé depuis son TTC global ; l'écart avec le HT
            // net est le HT des lignes saisies en TTC.
            val taxable = if (factoredTtc != 0L) true else lines.indices.any { i ->
                calcs[i]?.let { it.ttcPriced && it.cents != 0L && rateKey(lines[i]!!.taxRate).toPlainString() == key } == true
            }
            val computed = if (taxable) {
                val t = ttcWithHt(factoredTtc, netHt, rate)
                t - includedTax(t, rate)
            } else {
                netHt
            }
            // netHt is in both terms, so the correction is the HT of the TTC-priced lines plus the
            // rounding of the rate's combined total. For example, 1200 TTC at 20 % with 100 of
            // global discount gives 900 − (−100) = 1000.
            val correction = computed - netHt
            // Keys here are line indices, which is why ttcAlloc is looked up by i.
            val ttcWeights = lines.indices
                .filter { i -> calcs[i]?.let { it.ttcPriced && rateKey(lines[i]!!.taxRate).toPlainString() == key } == true }
                .map { it to calcs[it]!!.cents }
            val ttcAlloc: Map<Any, Long> = if (ttcWeights.isEmpty()) emptyMap() else allocate(correction, ttcWeights)

            lines.indices.filter { calcs[it] != null && rateKey(lines[it]!!.taxRate).toPlainString() == key }.forEach { i ->
                val calc = calcs[i]!!
                out[i] = if (calc.ttcPriced) {
                    LineAmounts(
                        grossHt = calc.grossHt / 100.0,
                        discountHt = calc.discountHt / 100.0,
                        totalHt = (ttcAlloc[i] ?: 0L) / 100.0,
                        totalTtc = calc.cents / 100.0,
                    )
                } else {
                    // TTC is rounded per line from the line's own net HT. The global discount and
                    // header shipping shares are not included.
                    LineAmounts(
                        grossHt = calc.grossHt / 100.0,
                        discountHt = calc.discountHt / 100.0,
                        totalHt = calc.cents / 100.0,
                        totalTtc = (calc.cents + taxOf(calc.cents, rate)) / 100.0,
                    )
                }
            }
        }
        return out.toList()
    }
}
