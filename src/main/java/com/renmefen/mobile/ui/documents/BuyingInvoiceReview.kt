package com.renmefen.mobile.ui.documents

/**
 * Client-side rules for reviewing a buying invoice: refusal, un-approval and their messages.
 */
internal object BuyingInvoiceReview {
    /** Bounds of the mandatory refusal reason. */
    const val REASON_MIN = 3
    const val REASON_MAX = 1000

    /** Refusal is reachable only on a draft buying invoice, for a user who can manage it. */
    fun canRefuse(isBuyingInvoice: Boolean, status: String?, canManage: Boolean): Boolean =
        isBuyingInvoice && canManage && status == "draft"

    /** Un-approval is reachable only on a validated buying invoice, for a user who can manage it. */
    fun canUnapprove(isBuyingInvoice: Boolean, status: String?, canManage: Boolean): Boolean =
        isBuyingInvoice && canManage && status == "validated"

    /** The trimmed refusal reason, only on a declined document whose reason is not blank. */
    fun refusalReason(status: String?, cancelReason: String?): String? {
        if (status != "declined") return null
        val reason = cancelReason?.trim().orEmpty()
        return reason.takeIf { it.isNotEmpty() }
    }

    /** The mandatory refusal reason's validation message; null when valid. */
    fun reasonError(reason: String): String? {
        val value = reason.trim()
        return when {
            value.isEmpty() -> "Le motif du refus est obligatoire."
            value.length < REASON_MIN -> "Le motif doit faire au moins $REASON_MIN caractères."
            value.length > REASON_MAX -> "Le motif ne doit pas dépasser $REASON_MAX caractères."
            else -> null
        }
    }

    /** The trimmed server message, or the fallback when it is missing or blank. */
    fun actionMessage(serverMessage: String?, fallback: String): String =
        serverMessage?.trim()?.takeIf { it.isNotEmpty() } ?: fallback

    const val APPROVED_FALLBACK = "Facture approuvée et transmise à la comptabilité."
    const val REFUSED_FALLBACK = "Facture refusée."
    const val UNAPPROVED_FALLBACK = "Facture repassée en brouillon — elle devra être ré-approuvée."
}
