package com.renmefen.mobile.ui.components

/**
 * A document can owe money only if it is a sales invoice carrying an open
 * status. Pure logic, no Android/JSON dependency.
 */
object KrmReceivable {
    /** Sales document types that carry a receivable line. */
    val TYPES = setOf("invoice", "web_invoice")

    /** The only statuses under which an invoice is owed. */
    val OPEN_STATUSES = setOf("validated", "sent", "partial", "overdue")

    /**
     * Document types for which the list shows the settlement status: every
     * receivable document type, not just sales.
     */
    val SETTLEABLE_TYPES = setOf(
        "invoice",
        "purchase_invoice",
        "web_invoice",
        "recurring_invoice",
    )

    /**
     * Does this document show a settlement status? Either its type is
     * settleable, or the ledger already records a payment ([paid] > 0).
     */
    fun showsSettlement(type: String?, paid: Double? = null): Boolean {
        val t = (type ?: "").lowercase()
        // A null type or paid counts as empty or zero, so neither alone shows a settlement.
        return t in SETTLEABLE_TYPES || (paid ?: 0.0) > 0.005
    }

    /**
     * The outstanding a LIST row shows in red — broader than [due], which
     * stays strict for the balance aggregates. Drafts, cancelled and paid
     * rows never carry red; any other settleable row shows its amount.
     */
    fun rowDue(type: String?, status: String?, amount: Double?, paid: Double? = null): Double? {
        if (!showsSettlement(type, paid)) return null
        val s = (status ?: "").lowercase()
        // Any other status, including unknown ones, keeps its amount.
        if (s in setOf("draft", "paid", "cancelled")) return null
        return amount?.takeIf { it > 0.005 }
    }

    /**
     * Outstanding amount for a document, or null when it owes nothing (the
     * detail header then shows its normal total instead). A 0.005 threshold
     * absorbs float dust left by partial payments.
     */
    fun due(type: String?, status: String?, amount: Double?): Double? =
        if (isOpen(type, status) && amount != null && amount > 0.005) amount else null

    /**
     * Aggregate outstanding for a list — the client-side "encours client"
     * estimate. When every row is loaded the sum is exact; on a paginated
     * list we keep whatever the back office reports, but ONLY when no loaded
     * non-open row carries money — otherwise the snapshot is considered
     * polluted and nothing is shown.
     */
    fun summaryDue(
        rows: List<Triple<String?, String?, Double?>>,
        total: Int?,
        serverDue: Double?,
    ): Double? {
        // Fewer rows loaded than the back office total, e.g. 20 of 50: a local sum would
        // undercount, so the server figure is used unless a loaded non-open row carries money.
        if (total != null && rows.size < total) {
            val polluted = rows.any {
                !isOpen(it.first, it.second) && (it.third ?: 0.0) > 0.005
            }
            return if (polluted) null else serverDue?.takeIf { it > 0.005 }
        }
        // All rows are loaded, so the sum is exact, e.g. open rows of 10.0 and 5.0 plus a draft of
        // 3.0 give 15.0.
        val sum = rows.sumOf { due(it.first, it.second, it.third) ?: 0.0 }
        return sum.takeIf { it > 0.005 }
    }

    /**
     * Both values are compared lowercased, and null in either gives false.
     */
    fun isOpen(type: String?, status: String?): Boolean =
        (type ?: "").lowercase() in TYPES && (status ?: "").lowercase() in OPEN_STATUSES
}
