package com.renmefen.mobile.ui.expenses

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Résultat IA d'un ticket photographié : date, montants (dont TVA),
 * fournisseur et libellé.
 */
@JsonClass(generateAdapter = false)
data class ScanReceiptResult(
    val date: String?,
    val amount: Double?,
    @Json(name = "tva_rate") val tvaRate: Double?,
    @Json(name = "amount_tva") val amountTva: Double?,
    @Json(name = "amount_ht") val amountHt: Double?,
    val supplier: String?,
    val description: String?,
)
