package com.renmefen.mobile.ui.components

/**
 * État d'un éditeur de remise en brouillon, ancré sur un mode. Le champ de l'ancre garde
 * le texte saisi, l'autre est dérivé à la lecture par [LineDiscount].
 */
data class DiscountDraft(val anchor: String, val text: String) {
    /**
     * The anchored field returns the typed text untouched; only the other field is recomputed.
     */
    fun pctText(gross: Double): String = if (anchor == "percent") text
        else LineDiscount.field(LineDiscount.percent(gross, "fixed", LineDiscount.parse(text)))

    fun amtText(gross: Double): String = if (anchor == "fixed") text
        else LineDiscount.field(LineDiscount.amount(gross, "percent", LineDiscount.parse(text)))

    fun amount(gross: Double): Double = LineDiscount.amount(gross, anchor, LineDiscount.parse(text))

    companion object {
        /** Amorce depuis une remise persistée ; type inconnu ou absent, « pourcentage » à 0. */
        fun from(type: String?, value: Double?): DiscountDraft {
            // "amount" is read as a fixed discount.
            val fixed = type == "fixed" || type == "amount"
            return if (fixed) DiscountDraft("fixed", LineDiscount.field(value ?: 0.0))
            else DiscountDraft("percent", LineDiscount.field(if (type == "percent") (value ?: 0.0).coerceIn(0.0, 100.0) else 0.0))
        }
    }
}
