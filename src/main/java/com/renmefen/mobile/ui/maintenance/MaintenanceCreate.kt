/*
 * Wraps the maintenance API endpoints for creating contracts, plans and interventions and for
 * searching sites, as extensions on MaintenanceRepository. Each call passes the caller's session
 * to ApiClient.call with a method, a path and a query or body, and returns the decoded DTO.
 * Frequency and intervention-status option lists supply key and label pairs, and day turns epoch
 * milliseconds into the API's date string.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.ApiClient
import com.renmefen.mobile.data.KrmEnums
import com.renmefen.mobile.data.SessionStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── Création contrat / périodicité ──

// Fréquences de maintenance (clé API, libellé).
val MAINT_FREQUENCIES = listOf(
    "annual" to "Annuelle", "biannual" to "Semestrielle",
    "quarterly" to "Trimestrielle", "monthly" to "Mensuelle",
    "biweekly" to "Toutes les 2 semaines", "weekly" to "Hebdomadaire",
    "daily" to "Quotidienne",
)

// Statuts d'intervention : libellés fournis par KrmEnums, cette liste sert de valeur par défaut.
val MAINT_INTERVENTION_STATUSES: List<Pair<String, String>> get() = KrmEnums.options(
    "intervention_status",
    listOf(
        "draft" to "Brouillon", "scheduled" to "Planifiée",
        "in_progress" to "En cours", "completed" to "Terminée",
        "validated" to "Validée", "cancelled" to "Annulée",
    ),
)

/**
 * Matches only a whole string of four, two and two digits joined by hyphens, the same shape that
 * day produces.
 */
private val DAY_REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}$")

/**
 * The fields map is sent unchanged, so null values reach ApiClient here, unlike
 * createIntervention.
 */
suspend fun MaintenanceRepository.createContract(
    session: SessionStore.Session, fields: Map<String, Any?>,
): MaintContractDto =
    ApiClient.call(
        session, MaintContractDto::class.java, "POST",
        "api/v1/mobile/maintenance/contracts", body = fields,
    )

/**
 * The contract UUID goes into the path, and the body holds exactly the site and plan_name keys.
 */
suspend fun MaintenanceRepository.createPlan(
    session: SessionStore.Session, contractUuid: String, site: String, planName: String,
): PlanDto =
    ApiClient.call(
        session, PlanDto::class.java, "POST",
        "api/v1/mobile/maintenance/contracts/$contractUuid/plans",
        body = mapOf("site" to site, "plan_name" to planName),
    )

/**
 * A blank query sends no q parameter at all, and a response without items yields an empty list.
 */
suspend fun MaintenanceRepository.sites(session: SessionStore.Session, q: String): List<MaintSiteHitDto> =
    ApiClient.call<MaintSiteHitsDto>(
        session, MaintSiteHitsDto::class.java, "GET", "api/v1/mobile/maintenance/sites",
        query = if (q.isBlank()) emptyMap() else mapOf("q" to q),
    ).items ?: emptyList()

// Les champs nuls ne sont pas envoyés.
suspend fun MaintenanceRepository.createIntervention(
    session: SessionStore.Session, contractUuid: String, fields: Map<String, Any?>,
): MaintInterventionCreatedDto =
    ApiClient.call(
        session, MaintInterventionCreatedDto::class.java, "POST",
        "api/v1/mobile/maintenance/contracts/$contractUuid/interventions",
        body = fields.filterValues { it != null },
    )

/**
 * SimpleDateFormat uses the default time zone, so the same millis can give a different day on
 * another device; Locale.US keeps the digits ASCII.
 */
internal fun day(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))
