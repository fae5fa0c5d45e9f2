package com.renmefen.mobile.ui.maintenance

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Détail d'un passage ──
// Contexte (contract/customer/intervention), droits (can), document (document),
// personnalisation du rapport (report_customization), signature (is_signed /
// signature / signature_request / signature_policy / signature_recipient),
// verrouillage (locked / lock_reason). Les champs à partir de passage_number
// sont optionnels.

@JsonClass(generateAdapter = false)
data class InspectionDetailDto(
    val uuid: String,
    @Json(name = "scheduled_date") val scheduledDate: String?,
    val status: String?,
    val stats: InspectionStatsDto?,
    val results: List<InspectionResultDto>?,
    @Json(name = "passage_number") val passageNumber: Int? = null,
    val contract: MaintContractRefDto? = null,
    val customer: MaintCustomerRefDto? = null,
    val intervention: MaintInterventionRefDto? = null,
    /** Droits contextuels, par nom de droit. */
    val can: Map<String, Boolean>? = null,
    /** Document du passage. */
    val document: MaintDocumentRefDto? = null,
    /** Personnalisation du rapport. */
    @Json(name = "report_customization") val reportCustomization: ReportCustomizationDto? = null,
    @Json(name = "is_signed") val isSigned: Boolean? = null,
    val signature: PassageSignatureDto? = null,
    @Json(name = "signature_request") val signatureRequest: PassageSignatureRequestDto? = null,
    @Json(name = "signature_policy") val signaturePolicy: PassageSignaturePolicyDto? = null,
    /** Destinataire de la signature. */
    @Json(name = "signature_recipient") val signatureRecipient: PassageSignatureRecipientDto? = null,
    /** Verrouillage du passage. */
    val locked: Boolean? = null,
    @Json(name = "lock_reason") val lockReason: String? = null,
)
