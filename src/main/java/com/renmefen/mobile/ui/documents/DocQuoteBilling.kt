package com.renmefen.mobile.ui.documents

import com.squareup.moshi.JsonClass

/** Plan de facturation d'un devis (acompte + solde). */
@JsonClass(generateAdapter = false)
data class DocQuoteBilling(
    val currency: String? = null,
    val deposit: DocDepositPlan? = null,
    val final: DocFinalPlan? = null,
)
