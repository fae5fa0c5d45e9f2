package com.renmefen.mobile.ui.expenses

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Construction des lignes "dépenses" à joindre depuis les tickets
 * photographiés. Émet la clé `amount` pour le montant.
 */
internal object ExpenseTicketLines {

    /**
     * Une ligne par ticket avec un montant exploitable (scan ou saisie manuelle) ;
     * un ticket sans montant n'est PAS ajouté.
     */
    fun fields(
        index: Int,
        today: LocalDate,
        scan: ScanReceiptResult?,
        manualAmount: String,
        categoryId: Long?,
        descriptionMax: Int,
    ): Map<String, String>? {
        // Manual entry wins. Commas become dots and spaces are dropped, so " 1 234,50" gives
        // 1234.5. Non-blank text that cannot be parsed yields null instead of the scanned amount.
        val amount = manualAmount.trim().replace(',', '.').replace(" ", "")
            .takeIf { it.isNotEmpty() }?.toDoubleOrNull()
            ?: if (manualAmount.isNotBlank()) null else scan?.amount
        // A zero or negative amount counts as missing, so the ticket gets no line.
        if (amount == null || amount <= 0.0) return null
        return buildMap {
            put("date", scan?.date?.takeIf { it.isNotBlank() } ?: today.format(DateTimeFormatter.ISO_LOCAL_DATE))
            // index is zero-based, so the first ticket falls back to "Ticket 1".
            put("description", scan?.description?.takeIf { it.isNotBlank() }?.take(descriptionMax) ?: "Ticket ${index + 1}")
            // Locale.US forces a dot separator, so 12.5 becomes "12.50".
            put("amount", String.format(java.util.Locale.US, "%.2f", amount))
            scan?.tvaRate?.let { put("vat_rate", String.format(java.util.Locale.US, "%.2f", it)) }
            categoryId?.let { put("category_id", it.toString()) }
        }
    }

    /**
     * Résumé lisible des tickets non ajoutés (en échec ou sans montant lu),
     * ou null si tous ont été ajoutés.
     */
    fun summary(failed: List<Pair<Int, String>>, unread: List<Int>): String? {
        val errorDetails = if (failed.isEmpty() && unread.isEmpty()) null else {
            val lines = failed.map { (n, msg) -> "Ticket $n : $msg" } +
                unread.map { n -> "Ticket $n : montant non lu par l'IA — saisissez-le sous la photo" }
            val skipped = failed.size + unread.size
            "La note est créée, mais $skipped ticket(s) n'ont pas été ajoutés. " +
                lines.joinToString(" ; ") +
                ". Ils restent ici : corrigez puis touchez « Ajouter les tickets »."
        }
        return errorDetails
    }
}
