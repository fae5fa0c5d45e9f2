package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ---- Contract detail ----

@JsonClass(generateAdapter = false)
data class MaintContractDetailDto(
    val uuid: String,
    val reference: String?,
    val name: String?,
    val status: String?,
    @Json(name = "contract_mode") val contractMode: String?,
    val customer: String?,
    @Json(name = "customer_site") val customerSite: String?,
    @Json(name = "start_date") val startDate: String?,
    @Json(name = "end_date") val endDate: String?,
    @Json(name = "next_visit_at") val nextVisitAt: String?,
    val description: String?,
    @Json(name = "visits_per_year") val visitsPerYear: Int?,
    @Json(name = "total_visits") val totalVisits: Int?,
    @Json(name = "completed_visits") val completedVisits: Int?,
    @Json(name = "elements_count") val elementsCount: Int?,
    @Json(name = "inspections_count") val inspectionsCount: Int?,
    @Json(name = "element_groups") val elementGroups: List<ElementGroupDto>?,
    val checkpoints: List<CheckpointDto>?,
    val contacts: List<MaintContactDto>?,
    // Coordonnées GPS du site, fréquence des visites et autorisations.
    @FlexibleDouble val latitude: Double? = null,
    @FlexibleDouble val longitude: Double? = null,
    val frequency: String? = null,
    @Json(name = "next_visit_at_iso") val nextVisitAtIso: String? = null,
    val can: Map<String, Boolean>? = null,
    // Valeurs par défaut des interventions pour ce contrat.
    @Json(name = "intervention_defaults") val interventionDefaults: MaintInterventionDefaultsDto? = null,
    // Champs additionnels du contrat.
    @Json(name = "custom_fields") val customFields: List<MaintCustomFieldDto>? = null,
) {
    /** Titre affiché : `name` du contrat (non-vide), sinon `reference`, sinon "Contrat". */
    val title: String
        get() = name?.takeIf { it.isNotBlank() }
            ?: reference?.takeIf { it.isNotBlank() }
            ?: "Contrat"

    /** Sous-titre : customer + site, joints par " · " (null si tout vide). */
    val subtitle: String?
        get() = listOfNotNull(
            customer?.takeIf { it.isNotBlank() },
            customerSite?.takeIf { it.isNotBlank() },
        ).joinToString(" · ").takeIf { it.isNotEmpty() }
}
