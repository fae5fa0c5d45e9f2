package com.renmefen.mobile.ui.expenses

/** Brouillon d'une ligne — montants, dates et champs optionnels saisis en texte. */
data class ExpenseLineInput(
    val categoryId: Long?,
    val date: String,
    val description: String,
    val amount: String = "",
    val vatRate: String = "",
    val distanceKm: String = "",
    /** Puissance fiscale du véhicule, saisie en texte. */
    val vehiclePowerCv: String? = null,
    /** Taille connue du justificatif, en octets. */
    val receiptBytes: Long? = null,
)
