/*
 * Pure helpers for billing part of a quote as a deposit or final invoice. User text goes through
 * parse and then isValid, and accepted values feed preview for display and body for the request
 * map. The mode string decides whether a value is read as a percentage, an HT amount or a TTC
 * amount. Bad input yields null rather than throwing.
 */
package com.renmefen.mobile.ui.documents

/** Logique pure de facturation partielle depuis un devis (parsing, validation, body, aperçu). */
object QuoteBillingLogic {
    const val PERCENTAGE = "percentage"
    const val AMOUNT_HT = "amount_ht"
    const val AMOUNT_TTC = "amount_ttc"

    val MODES = listOf(PERCENTAGE to "Pourcentage", AMOUNT_HT to "Montant HT", AMOUNT_TTC to "Montant TTC")

    fun canDeposit(can: DocCan?, billing: DocQuoteBilling?) =
        can?.depositInvoice == true && billing?.deposit?.available == true

    fun canFinal(can: DocCan?, billing: DocQuoteBilling?) =
        can?.finalInvoice == true && billing?.final?.available == true

    /** Parse souple (espaces, virgule décimale). Null si non numérique. */
    fun parse(input: String): Double? = input.trim()
        .replace("\u00a0", "").replace("\u202f", "").replace(" ", "")
        .replace(',', '.').toDoubleOrNull()

    /**
     * Only percentage mode is prefilled, from the plan's default. Amount modes always start empty.
     */
    fun initialInput(mode: String, plan: DocDepositPlan?): String =
        if (mode == PERCENTAGE && plan?.defaultPercentage != null) docFmtQty(plan.defaultPercentage) ?: "" else ""

    /** Saisie valide : > 0 (et ≤ 100 si pourcentage). */
    fun isValid(mode: String, value: Double?): Boolean =
        value != null && !value.isNaN() && !value.isInfinite() && value > 0.0 &&
            (mode != PERCENTAGE || value <= 100.0)

    /**
     * Any unrecognised mode falls through to the percentage key.
     */
    fun body(mode: String, value: Double): Map<String, Any> = when (mode) {
        AMOUNT_HT -> mapOf("amount_ht" to value)
        AMOUNT_TTC -> mapOf("amount_ttc" to value)
        else -> mapOf("percentage" to value)
    }

    /** Aperçu (HT, TTC) arrondi au centime. Null si plan/valeur invalides. */
    fun preview(mode: String, value: Double?, plan: DocDepositPlan?): Pair<Double, Double>? {
        if (!isValid(mode, value) || value == null) return null
        // A missing, zero or negative factor becomes 1.0, so TTC then equals HT.
        val factor = (plan?.ttcFactor ?: 1.0).let { if (it > 0.0) it else 1.0 }
        val ht = when (mode) {
            // With totalHt 1000 and 30, HT is 300, and a factor of 1.2 gives 360 TTC. A plan
            // without totalHt gives no preview.
            PERCENTAGE -> (plan?.totalHt ?: return null) * value / 100.0
            AMOUNT_TTC -> value / factor
            else -> value
        }
        return round2(ht) to round2(ht * factor)
    }

    /** "Devis : XXX HT · reste possible : YYY HT". */
    fun reminder(plan: DocDepositPlan?, currency: String?): String {
        val total = docFmtMoney(plan?.totalHt, currency) ?: "—"
        val left = docFmtMoney(plan?.leftHt, currency) ?: "—"
        return "Devis : $total HT · reste possible : $left HT"
    }

    /**
     * Rounds to cents with half-up rounding, for example 12.345 becomes 12.35.
     */
    private fun round2(v: Double) = Math.round(v * 100.0) / 100.0
}
