package com.renmefen.mobile.ui.components

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Calculs de remises ligne de vente : arrondis comptables (HALF_UP).
 */
object LineDiscount {
  fun round2(v: Double): Double = roundHalfUp(v, 2)

  fun roundHalfUp(v: Double, scale: Int): Double {
    if (!v.isFinite()) return 0.0
    // Going through toString() rounds the shortest decimal form, so 2.675 gives 2.68, not the 2.67
    // of its binary value. NaN and infinities become 0.
    return BigDecimal(v.toString()).setScale(scale, RoundingMode.HALF_UP).toDouble()
  }

  /** Montant brut de la ligne (qté × PU), arrondi à 2 déc. */
  fun gross(quantity: Double, unitPrice: Double): Double {
    if (!quantity.isFinite() || !unitPrice.isFinite()) return 0.0
    // Both factors are rounded to 4 decimals first, e.g. 3 × 1.995 = 5.985 → 5.99.
    val q = BigDecimal(quantity.toString()).setScale(4, RoundingMode.HALF_UP)
    val p = BigDecimal(unitPrice.toString()).setScale(4, RoundingMode.HALF_UP)
    return q.multiply(p).setScale(2, RoundingMode.HALF_UP).toDouble()
  }

  /** `percent_of_sell` / `percent_of_cost` → saisie % ; sinon montant. */
  fun isPercentMode(calcMode: String): Boolean = calcMode == "percent_of_sell" || calcMode == "percent_of_cost"

  /** Montant derrière une remise [type] (amount|fixed|percent) sur [gross], arrondi à 2 déc. */
  fun amount(gross: Double, type: String?, value: Double?): Double {
    val v = value ?: 0.0
    // A zero or negative amount or value yields no discount.
    if (gross <= 0 || v <= 0) return 0.0
    return when (type) {
      "percent" -> round2(minOf(100.0, v) * gross / 100.0)
      "amount", "fixed" -> round2(minOf(v, gross))
      else -> 0.0
    }
  }

  /** % affiché équivalent à une remise [type] (amount|fixed|percent) sur [gross]. */
  fun percent(gross: Double, type: String?, value: Double?): Double {
    val v = value ?: 0.0
    if (v <= 0) return 0.0
    return when (type) {
      "percent" -> minOf(100.0, v)
      "amount", "fixed" ->
        if (gross > 0) {
          // The amount is capped at gross, so the result never exceeds 100, e.g. 5 on 59.99 →
          // 8.33.
          round2(minOf(v, gross) / gross * 100.0)
        } else {
          0.0
        }
      else -> 0.0
    }
  }

  /** % équivalent à partir d'un montant de remise sur [gross] (symétrie pct↔amount). */
  fun percentFromAmount(amount: Double, gross: Double): Double {
    if (gross <= 0 || amount <= 0) return 0.0
    // The cap applies after rounding.
    return minOf(100.0, round2(amount / gross * 100.0))
  }

  /** Prix unitaire net au prorata de [net] / [gross], arrondi 4 déc. (PU inchangé si brut ≤ 0, null si PU inconnu). */
  fun netUnit(sellUnit: Double?, gross: Double, net: Double): Double? {
    return sellUnit?.let { u ->
      if (gross > 0) roundHalfUp(u * net / gross, 4) else u
    }
  }

  /**
   * Résout (type, valeur) depuis une saisie en mode d'ancrage :
   *  - "fixed" → montant plafonné au brut ; type fixed.
   *  - sinon   → % plafonné à 100 ; type percent.
   */
  fun pair(anchor: String, raw: String, gross: Double): Pair<String, Double> {
    // Empty or unparseable input counts as 0, and any value ≤ 0 returns percent 0 whatever the
    // anchor.
    val v = parse(raw) ?: 0.0
    if (v <= 0) return "percent" to 0.0
    return when (anchor) {
      "fixed" -> "fixed" to round2(if (gross > 0) minOf(v, gross) else v)
      else -> "percent" to round2(minOf(100.0, v))
    }
  }

  /** Parse un champ saisi (accepte « , » comme séparateur décimal). */
  fun parse(s: String): Double? = s.replace(" ", "").replace(',', '.').trim().takeIf { it.isNotEmpty() }?.toDoubleOrNull()

  /** Affiche une valeur de champ : vide si ≤ 0, entier sans décimales, sinon 2 décimales sans zéros finaux. */
  fun field(v: Double): String {
    if (v <= 0) return ""
    val r = round2(v)
    // 12.0 shows "12"; 12.5 shows "12,5" with the French comma.
    return if (r == kotlin.math.floor(r)) r.toLong().toString()
    else String.format(Locale.FRANCE, "%.2f", r).trimEnd('0').trimEnd(',')
  }
}

/** Paire remise % / remise € d'une ligne ; désactivée, chaque champ affiche "—". */
@Composable
fun KrmDiscountPairFields(
    pctText: String,
    amtText: String,
    enabled: Boolean,
    onChange: (kind: String, value: String) -> Unit,
    modifier: Modifier = Modifier,
    currencyLabel: String = "€",
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = modifier) {
        // The dash replaces only what is shown while the field is disabled. Each field reports its
        // edits under its own kind, "percent" or "fixed", through the one shared callback.
        KrmTextField("Remise %", if (enabled) pctText else "—", { onChange("percent", it) }, Modifier.weight(1f), "0", keyboardType = KeyboardType.Decimal, enabled = enabled)
        KrmTextField("Remise $currencyLabel", if (enabled) amtText else "—", { onChange("fixed", it) }, Modifier.weight(1f), "0", keyboardType = KeyboardType.Decimal, enabled = enabled)
    }
}
