/*
 * Formats expense values for French display: status codes become labels or badge keys, with
 * unknown codes passed through; amounts get two decimals and a euro sign; kilometres drop decimals
 * when whole; ISO dates become day/month/year.
 */
package com.renmefen.mobile.ui.expenses

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/** Filtres d'\u00e9tat de l'\u00e9cran liste. */
val EXPENSE_STATUS_FILTERS: List<Pair<String, String>> = listOf(
    "" to "Tous",
    "draft" to "Brouillons",
    "pending" to "En attente",
    "approved" to "Valid\u00e9es",
    "rejected" to "Refus\u00e9es",
)

fun expenseStatusLabel(status: String?): String = when (status) {
    "draft" -> "Brouillon"
    "pending" -> "En attente"
    "manager_approved" -> "Approuv\u00e9e par le manager"
    "approved" -> "Valid\u00e9e"
    "rejected" -> "Refus\u00e9e"
    "paid" -> "Pay\u00e9e"
    else -> status ?: ""
}

/** Cl\u00e9 de badge d'un statut ; les statuts inconnus sont renvoy\u00e9s tels quels. */
fun expenseBadgeKey(status: String?): String = when (status) {
    "manager_approved" -> "submitted"
    "paid" -> "completed"
    else -> status ?: "draft"
}

fun expenseFmtMoney(amount: Double?): String {
    val nf = NumberFormat.getNumberInstance(Locale.FRANCE)
    nf.minimumFractionDigits = 2
    nf.maximumFractionDigits = 2
    // A null amount shows as "0,00 €".
    return nf.format(amount ?: 0.0) + " \u20ac"
}

fun expenseFmtKm(km: Double?): String {
    if (km == null) return ""
    // A whole value such as 12.0 gives "12 km", while 12.34 gives "12,3 km" with a French comma.
    val v = if (km == floor(km)) km.toLong().toString() else "%.1f".format(Locale.FRANCE, km)
    return "$v km"
}

/** Date ISO -> JJ/MM/AAAA (autres formats renvoy\u00e9s tels quels). */
fun expenseFmtDate(iso: String?): String? {
    // A timestamp is cut to its first ten characters, its date part.
    if (iso == null || iso.length < 10) return iso
    // Text that fails to parse is returned unchanged.
    return runCatching {
        LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE))
    }.getOrNull() ?: iso
}
