package com.renmefen.mobile.ui.expenses

import com.renmefen.mobile.ui.ged.GedFile
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Une ligne de dépense (justificatif classique ou déplacement kilométrique).
 */
@JsonClass(generateAdapter = false)
data class ExpenseLine(
    val id: Long,
    val date: String?,
    val description: String?,
    @Json(name = "category_id") val categoryId: Long?,
    @Json(name = "category_name") val categoryName: String?,
    val account: String?,
    val amount: Double?,
    /** ≠ null ET > 0 → c'est un déplacement kilométrique, pas un justificatif classique. */
    @Json(name = "distance_km") val distanceKm: Double?,
    @Json(name = "has_receipt") val hasReceipt: Boolean?,
    @Json(name = "receipt_url") val receiptUrl: String?,
    @Json(name = "receipt_uuid") val receiptUuid: String?,
    /** Rattachements brut et effectif (tous optionnels). */
    val affaire: ExpenseAffaireRef? = null,
    val customer: ExpenseCustomerRef? = null,
    @Json(name = "effective_affaire") val effectiveAffaire: ExpenseAffaireRef? = null,
    @Json(name = "effective_customer") val effectiveCustomer: ExpenseCustomerRef? = null,
    /** Statut d'extraction et raison de revue. */
    @Json(name = "extraction_status") val extractionStatus: String? = null,
    @Json(name = "needs_review") val needsReview: Boolean? = null,
    @Json(name = "review_reason") val reviewReason: String? = null,
) {
    /**
     * A null distance counts as 0.0, so null, zero or negative values are not mileage; 12.5 is.
     */
    val isMileage: Boolean get() = (distanceKm ?: 0.0) > 0.0

    /** Adaptateur GedFile : l'URL du justificatif est fournie telle quelle aux deux champs d'URL. */
    val receiptAsGedFile: GedFile?
        get() {
            // A missing receiptUrl yields no GedFile, even when hasReceipt is true or receiptUuid
            // is set.
            val url = receiptUrl ?: return null
            // With no receiptUuid, the id is "att-expense-<id>" (id 42 gives "att-expense-42").
            // trim() drops the trailing space when description is null or empty, giving
            // "Justificatif". Arguments are positional, so they must stay in GedFile's parameter
            // order.
            return GedFile(
                id,
                receiptUuid ?: "att-expense-$id",
                "justificatif-$id",
                "Justificatif ${description.orEmpty()}".trim(),
                null,
                null,
                "other",
                null,
                null,
                null,
                null,
                null,
                url,
                url,
                null,
                null,
                null,
                null,
                null,
                null,
            )
        }
}
