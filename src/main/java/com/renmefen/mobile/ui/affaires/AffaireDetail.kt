/*
 * Holds the detail of one affaire as decoded from JSON by Moshi, with snake_case keys mapped to
 * camelCase properties through @Json. Nested objects such as site, customer, hours and stats are
 * carried as their own types, and every list is nullable. Budget, surface, contract amount and VAT
 * rate carry the FlexibleDouble qualifier on top of their Double type. The edit-form fields, from
 * categoryId to defaultVatRate, sit beside the display fields, and servesFormValues tells the two
 * uses apart by whether memberIds is present.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.renmefen.mobile.ui.appelsoffres.AoAffaireRef
import com.renmefen.mobile.ui.appelsoffres.AoDocument
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Détail d'une affaire. */
@JsonClass(generateAdapter = false)
data class AffaireDetail(
    val uuid: String,
    val code: String?,
    val name: String?,
    val description: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    val priority: String?,
    val progress: Int?,
    @Json(name = "start_date") val startDate: String?,
    @Json(name = "end_date") val endDate: String?,
    val site: AffaireSite?,
    val customer: AffaireCustomer?,
    val manager: AffaireManager?,
    val members: List<AffaireMember>?,
    val conversation: AffaireConversation?,
    val ged: AffaireGed?,
    val hours: AffaireHours?,
    /** Nombre de présences en attente. */
    @Json(name = "pending_presences") val pendingPresences: Int?,
    /** L'utilisateur est-il membre de l'affaire. */
    @Json(name = "is_member") val isMember: Boolean?,
    /** Stats KPI. */
    val stats: AffaireOverviewStats? = null,
    /** Médias de la conversation. */
    @Json(name = "conversation_media") val conversationMedia: List<AffaireConvMedia>? = null,
    /** Documents commerciaux. */
    val commercial: List<AffaireCommercialDoc>? = null,
    val obligations: List<AffaireObligation>? = null,
    /** Documents AO rattachés. */
    @Json(name = "ao_documents") val aoDocuments: List<AoDocument>? = null,
    @FlexibleDouble val budget: Double? = null,
    val reference: String? = null,
    val notes: String? = null,
    @Json(name = "building_type") val buildingType: String? = null,
    @FlexibleDouble @Json(name = "surface_m2") val surfaceM2: Double? = null,
    @Json(name = "permit_number") val permitNumber: String? = null,
    @Json(name = "archived_at") val archivedAt: String? = null,
    /** Réf. d'appel d'offres source. */
    @Json(name = "appel_offre") val appelOffre: AoAffaireRef? = null,
    /** Droits sur l'affaire. */
    val can: AffaireCan? = null,
    val currency: String? = null,
    /** Valeurs du formulaire d'édition. */
    @Json(name = "category_id") val categoryId: Long? = null,
    @Json(name = "customer_id") val customerId: Long? = null,
    @Json(name = "manager_id") val managerId: Long? = null,
    @Json(name = "member_ids") val memberIds: List<Long>? = null,
    @FlexibleDouble @Json(name = "contract_amount") val contractAmount: Double? = null,
    @FlexibleDouble @Json(name = "default_vat_rate") val defaultVatRate: Double? = null,
) {
    // Takes name, falls back to code, then to the literal "Affaire". Only null triggers a
    // fallback, so an empty name is returned as it is. For example, name null with code "A-12"
    // gives "A-12", and both null gives "Affaire".
    val title: String get() = name ?: code ?: "Affaire"
    /** Vrai si l'objet porte les valeurs du formulaire d'édition. */
    val servesFormValues: Boolean get() = memberIds != null
}
