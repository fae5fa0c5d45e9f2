package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** [DTO] A payment move recorded on a document. */
@JsonClass(generateAdapter = false)
data class DocPayment(
    val id: Long? = null,
    val date: String? = null,
    @FlexibleDouble val amount: Double? = null,
    val method: String? = null,
    val reference: String? = null,
    val notes: String? = null,
    val proofs: List<DocPaymentProof>? = null,
    @Json(name = "reverses_payment_id") val reversesPaymentId: Long? = null,
    @Json(name = "cancelled") val cancelledRaw: Any? = null,
) {
    /** Cancelled moves, decoded from the loosely typed `cancelled` flag. */
    val isCancelled: Boolean get() = docFlag(cancelledRaw)
    /** A reversal row pointing at a previously recorded payment. */
    val isReversal: Boolean get() = reversesPaymentId != null
    /** Offer "cancel" only on real, live (non-reversal) moves. */
    val canCancel: Boolean get() = id != null && !isCancelled && !isReversal
}
