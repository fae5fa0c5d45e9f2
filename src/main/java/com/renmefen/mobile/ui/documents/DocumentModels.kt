package com.renmefen.mobile.ui.documents

import androidx.compose.ui.graphics.Color
import com.renmefen.mobile.ui.theme.KrmStatus
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/** Constantes et helpers de l'onglet Documents. */

/** Types financiers à états/paiements. */
val DOC_FISCAL_TYPES = setOf("invoice", "credit_note", "purchase_invoice")

/** Méthodes de paiement (clé → libellé). */
val DOC_PAYMENT_METHODS: List<Pair<String, String>> = listOf(
    "bank_transfer" to "Virement",
    "check" to "Chèque",
    "cash" to "Espèces",
    "card" to "Carte",
    "direct_debit" to "Prélèvement",
    "paypal" to "PayPal",
    "stripe" to "Stripe",
    "other" to "Autre",
)

/** Régimes de TVA (clé → libellé). */
val docVatRegimes: List<Pair<String, String>> = listOf(
    "standard" to "TVA normale",
    "reverse_charge" to "Autoliquidation (TVA due par le client)",
    "exempt" to "Exonérée / TVA non applicable",
)

/**
 * DateTimeFormatter is immutable, so this single instance can be shared across calls and threads.
 */
private val dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE)

/** La date (YYYY-MM-DD ou ISO) est-elle antérieure à aujourd'hui ? */
fun docIsPast(date: String?): Boolean {
    if (date == null) return false
    // An ISO timestamp keeps only its YYYY-MM-DD prefix; the time part is ignored.
    val ymd = date.take(10)
    // Unparseable input gives false instead of throwing. The comparison is strict and uses the
    // device's current date, so a date of today is not past.
    return runCatching { LocalDate.parse(ymd).isBefore(LocalDate.now()) }.getOrNull() == true
}

/** En retard : non réglé/annulé/refusé/accepté, reste dû positif et échéance dépassée. */
fun docIsOverdue(dueDate: String?, status: String?, amountDue: Double?): Boolean =
    status !in setOf("draft", "paid", "cancelled", "declined", "accepted") &&
        (amountDue == null || amountDue > 0.005) && docIsPast(dueDate)

/** Flag booléen défensif : vrai pour `true`, un nombre non nul, ou "1"/"true"/"yes"/"oui". */
fun docFlag(v: Any?): Boolean = when (v) {
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    is String -> v.trim().lowercase() in setOf("1", "true", "yes", "oui")
    else -> false
}

/** Document figé ? Vrai pour un type financier (`DOC_FISCAL_TYPES`) dès qu'il a un
 *  statut renseigné autre que `draft`. */
fun docIsFiscallyLocked(type: String?, status: String?): Boolean =
    type in DOC_FISCAL_TYPES && !status.isNullOrBlank() && status != "draft"

/** Récap de l'e-mail groupé : un seul e-mail, avec N PDF et/ou les pièces jointes
 *  des documents. Ex. « 1 seul e-mail : 2 PDF + 5 pièce(s) jointe(s) » ou
 *  « 1 seul e-mail, sans pièce jointe » si aucune case cochée. */
fun docGroupRecap(sendable: List<DocGroupItem>, attachPdf: Boolean, attachFiles: Boolean): String {
    val pdfs = if (attachPdf) sendable.size else 0
    // A null attachment count counts as 0.
    val files = if (attachFiles) sendable.sumOf { it.attachmentsCount ?: 0 } else 0
    val parts = buildList {
        // Each part appears whenever its flag is set, even with a count of 0.
        if (attachPdf) add("$pdfs PDF")
        if (attachFiles) add("$files pièce(s) jointe(s)")
    }
    // The no-attachment text appears only when both flags are off.
    return if (parts.isEmpty()) "1 seul e-mail, sans pièce jointe"
    else "1 seul e-mail : " + parts.joinToString(" + ")
}

/** Avertissement clients multiples : renvoie le message uniquement quand
 *  `sameCustomer == false`, en listant les noms de clients non vides ; `null` sinon. */
fun docGroupCustomersWarning(sameCustomer: Boolean?, customers: List<String>?): String? {
    // A null flag gives no warning, the same as true.
    if (sameCustomer != false) return null
    // Blank names are dropped. If none remain, the parenthesised list is omitted.
    val names = (customers ?: emptyList()).filter { it.isNotBlank() }
    return "Documents de plusieurs clients" +
        (if (names.isEmpty()) "" else " (" + names.joinToString(", ") + ")") +
        " : vérifiez le destinataire."
}

/** Types cibles de conversion selon le type source. */
fun docConvertTargets(type: String?): List<Pair<String, String>> = when (type) {
    "quote" -> listOf("invoice" to "Facture", "proforma" to "Proforma", "delivery_note" to "Bon de livraison")
    "proforma" -> listOf("invoice" to "Facture")
    "invoice" -> listOf("credit_note" to "Avoir", "delivery_note" to "Bon de livraison")
    "purchase_order" -> listOf("goods_receipt" to "Bon de réception")
    "web_invoice" -> listOf("credit_note" to "Avoir")
    else -> emptyList()
}

/** Date ISO → dd/MM/yyyy (FR). Défensif : tout format inconnu est rendu tel quel. */
fun docFmtDate(iso: String?): String? {
    if (iso == null) return null
    return runCatching {
        // Strings shorter than 10 characters, and parse failures, come back unchanged.
        if (iso.length >= 10) LocalDate.parse(iso.take(10)).format(dateFmt) else iso
    }.getOrDefault(iso)
}

/** Montant formaté 2 décimales + devise (€/£/$/autre, défaut €). Null → null. */
fun docFmtMoney(amount: Double?, currency: String?): String? {
    if (amount == null) return null
    // A new instance is built per call because NumberFormat is not thread-safe to share.
    val nf = NumberFormat.getNumberInstance(Locale.FRANCE).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }
    // The French locale uses a comma and grouping spaces: 1234.5 with "EUR" → "1 234,50 €".
    val n = nf.format(amount)
    // Only the match is case-insensitive; an unlisted code is printed exactly as passed. An empty
    // code gets €.
    return when (currency?.uppercase()) {
        "EUR", "", null -> "$n €"
        "USD" -> "$n $"
        "GBP" -> "$n £"
        else -> "$n $currency"
    }
}

/** Quantité de ligne : entiers sans décimales. `null` → "". */
fun docFmtQty(v: Double?): String {
    if (v == null) return ""
    // Whole values print without decimals, e.g. 3.0 → "3". Others are rounded to 2 places and
    // trailing zeros are trimmed: 2.5 → "2,50" → "2,5", and 1.004 → "1,00" → "1". NaN and
    // infinities take the formatting branch.
    return if (v == floor(v) && !v.isInfinite()) v.toLong().toString()
    else String.format(Locale.FRANCE, "%.2f", v).trimEnd('0').trimEnd(',')
}

/** Libellé lisible du type de document. */
fun documentTypeLabel(type: String?): String = when (type) {
    // Unknown keys are humanised, e.g. "goods_receipt" → "Goods receipt".
    null, "" -> "Document"
    "quote" -> "Devis"
    "invoice" -> "Facture"
    "proforma" -> "Proforma"
    "delivery_note" -> "Bon de livraison"
    "purchase_order" -> "Bon de commande"
    "credit_note" -> "Avoir"
    else -> type.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/** Couleurs (fond, texte) d'un badge de statut selon la clé de couleur ; les clés
 *  neutres ou inconnues retombent sur la palette du statut. */
fun docStatusColors(statusColor: String?, status: String?): KrmStatus.Colors = when (statusColor?.lowercase()) {
    "green", "success" -> KrmStatus.adapt(KrmStatus.Colors(Color(0xFFDCFCE7), Color(0xFF15803D)))
    "red", "danger" -> KrmStatus.adapt(KrmStatus.Colors(Color(0xFFFEE2E2), Color(0xFFB91C1C)))
    "orange", "yellow", "warning" -> KrmStatus.adapt(KrmStatus.Colors(Color(0xFFFEF9C3), Color(0xFF92400E)))
    "indigo", "primary" -> KrmStatus.adapt(KrmStatus.Colors(Color(0xFFE0E7FF), Color(0xFF4338CA)))
    "blue", "cyan", "info" -> KrmStatus.adapt(KrmStatus.Colors(Color(0xFFDBEAFE), Color(0xFF1E40AF)))
    else -> KrmStatus.colors(status)
}
