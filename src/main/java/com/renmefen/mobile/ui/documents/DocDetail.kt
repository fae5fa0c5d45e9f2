package com.renmefen.mobile.ui.documents

import com.renmefen.mobile.ui.ged.EntityGedRef
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Détail complet d'un document.
 */
@JsonClass(generateAdapter = false)
data class DocDetail(
    val uuid: String,
    val number: String?,
    val title: String?,
    val type: String?,
    @Json(name = "type_label") val typeLabel: String?,
    val direction: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    @Json(name = "status_color") val statusColor: String?,
    val customer: String?,
    val date: String?,
    @Json(name = "due_date") val dueDate: String?,
    @Json(name = "valid_until") val validUntil: String?,
    @Json(name = "total_ht") val totalHt: Double?,
    @Json(name = "total_tax") val totalTax: Double?,
    @Json(name = "total_ttc") val totalTtc: Double?,
    /** Type de remise globale. Null si pas de remise globale. */
    @Json(name = "discount_type") val discountType: String? = null,
    /** Valeur de la remise globale. */
    @Json(name = "discount_value") val discountValue: Double? = null,
    /** Montant de remise général (HT). */
    @Json(name = "discount_amount") val discountAmount: Double? = null,
    /** Frais de port HT. */
    @Json(name = "shipping_ht") val shippingHt: Double? = null,
    /** Mode de saisie des prix des lignes. */
    @Json(name = "price_mode") val priceMode: String? = null,
    val currency: String?,
    val notes: String?,
    /** Dernière modification. */
    @Json(name = "updated_at") val updatedAt: String? = null,
    @Json(name = "customer_details") val customerDetails: DocCustomer?,
    val lines: List<DocLine>?,
    val payments: List<DocPayment>?,
    @Json(name = "amount_paid") val amountPaid: Double?,
    @Json(name = "amount_due") val amountDue: Double?,
    @Json(name = "pdf_url") val pdfUrl: String?,
    val can: DocCan?,
    /** Media UUID du PDF. */
    @Json(name = "pdf_media_uuid") val pdfMediaUuid: String? = null,
    @Json(name = "has_sheet") val hasSheet: Boolean? = null,
    /** Pièces jointes GED du document. */
    val ged: EntityGedRef? = null,
    /** Conditions de paiement (jours). */
    @Json(name = "payment_terms_days") val paymentTermsDays: Int? = null,
    /** Notes internes. */
    @Json(name = "internal_notes") val internalNotes: String? = null,
    /** Conditions générales propres au document. */
    @Json(name = "terms_and_conditions") val termsAndConditions: String? = null,
    /** Pied de page du document. */
    @Json(name = "footer_text") val footerText: String? = null,
    val project: DocProjectRef? = null,
    /** Documents liés. */
    val links: List<DocLink>? = null,
    /** Affaires liées. */
    val affaires: List<DocAffaireRef>? = null,
    val affaire: DocAffaireRef? = null,
    @Json(name = "credit_note_uuid") val creditNoteUuid: String? = null,
    /** Réception liée. */
    @Json(name = "goods_receipt_uuid") val goodsReceiptUuid: String? = null,

    // ─── E-facturation ───
    @Json(name = "efacture_status") val efactureStatus: String? = null,
    @Json(name = "efacture_sent_at") val efactureSentAt: String? = null,
    @Json(name = "efacture_pdp_ref") val efacturePdpRef: String? = null,
    @Json(name = "efacture_error") val efactureError: String? = null,

    // ─── Régime TVA / mentions légales ───
    /** Régime TVA. */
    @Json(name = "vat_regime") val vatRegime: String? = null,
    @Json(name = "legal_notices") val legalNotices: String? = null,

    // ─── Achats B2B ───
    @Json(name = "reference_fournisseur") val referenceFournisseur: String? = null,
    @Json(name = "statut_paiement") val statutPaiement: String? = null,
    @Json(name = "statut_paiement_label") val statutPaiementLabel: String? = null,
    @Json(name = "payment_method") val paymentMethod: String? = null,
    @Json(name = "supplier_iban") val supplierIban: String? = null,
    @Json(name = "supplier_bic") val supplierBic: String? = null,
    val categorie: String? = null,
    @Json(name = "cancel_reason") val cancelReason: String? = null,
    @Json(name = "portal_visible") val portalVisible: Boolean? = null,
    @Json(name = "portal_shareable") val portalShareable: Boolean? = null,

    // ─── E-facturation PA ───
    @Json(name = "pa_status") val paStatus: DocPaStatus? = null,

    // ─── Etat de facturation d'un devis ───
    @Json(name = "quote_billing") val quoteBilling: DocQuoteBilling? = null,
) {
    /** Numéro affichable (avec fallback "(brouillon)" si numéro absent ou vide). */
    val displayNumber: String
        get() = number?.takeIf { it.isNotBlank() } ?: "(brouillon)"

    /** Libellé type avec fallback client-side via [documentTypeLabel]. */
    val displayTypeLabel: String
        get() = typeLabel?.takeIf { it.isNotBlank() } ?: documentTypeLabel(type)

    /** True si le document est TVA-free (autoliquidation ou exonération). */
    val isVatFree: Boolean
        get() = vatRegime == "reverse_charge" || vatRegime == "exempt"

    /** True si facture d'achat. */
    val isBuyingInvoice: Boolean
        get() = type == "purchase_invoice"

    /** True si le document est gelé fiscalement. */
    val isFiscallyLocked: Boolean
        get() = docIsFiscallyLocked(type, status)
}
