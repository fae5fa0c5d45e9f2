package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.FlexibleDouble
import com.renmefen.mobile.ui.affaires.AffaireObligation
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Fiche complète d’un AO. */
@JsonClass(generateAdapter = false)
data class AoDetail(
    val uuid: String,
    val code: String? = null,
    val name: String? = null,
    val status: String? = null,
    @Json(name = "status_label") val statusLabel: String? = null,
    val priority: String? = null,
    @FlexibleDouble val budget: Double? = null,
    val currency: String? = null,
    @Json(name = "ao_reference") val aoReference: String? = null,
    @Json(name = "date_reception") val dateReception: String? = null,
    @Json(name = "date_remise") val dateRemise: String? = null,
    val city: String? = null,
    val customer: AoCustomerRef? = null,
    @Json(name = "manager_name") val managerName: String? = null,
    @Json(name = "is_open") val isOpen: Boolean? = null,
    val description: String? = null,
    @Json(name = "ao_source") val aoSource: String? = null,
    @Json(name = "motif_perte") val motifPerte: String? = null,
    @FlexibleDouble @Json(name = "surface_m2") val surfaceM2: Double? = null,
    @Json(name = "building_type") val buildingType: String? = null,
    val site: AoSite? = null,
    val manager: AoManager? = null,
    val affaire: AoAffaireRef? = null,
    val obligations: List<AffaireObligation>? = null,
    val conversation: AoConversation? = null,
    val ged: AoGed? = null,
    @Json(name = "ao_documents") val aoDocuments: List<AoDocument>? = null,
    val can: AoCan? = null,
    val quotes: List<AoQuote>? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val members: List<AoMemberRef>? = null,
    @Json(name = "is_member") val isMember: Boolean? = null,
) {
    /** Valeur is_open si fournie, sinon déduite du statut. */
    val open: Boolean get() = isOpen ?: (status in AO_OPEN_STATUSES)
}
