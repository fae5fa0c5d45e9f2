/*
 * Carries an asset's lifecycle statistics: installation date and age, failure counts, repair and
 * cost figures, ticket counts, warranty status and review flags. Every field is nullable and
 * defaults to null, so a key missing from the JSON leaves its field null.
 */
package com.renmefen.mobile.ui.maintenance

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class MaintLifecycleStatsDto(
    @Json(name = "installation_date") val installationDate: String? = null,
    @Json(name = "age_label") val ageLabel: String? = null,
    @Json(name = "failures_total") val failuresTotal: Int? = null,
    @Json(name = "failures_12m") val failures12m: Int? = null,
    @Json(name = "last_failure_at") val lastFailureAt: String? = null,
    @Json(name = "mtbf_label") val mtbfLabel: String? = null,
    @FlexibleDouble @Json(name = "mttr_days") val mttrDays: Double? = null,
    @FlexibleDouble @Json(name = "cumulative_cost") val cumulativeCost: Double? = null,
    @Json(name = "tickets_total") val ticketsTotal: Int? = null,
    @Json(name = "open_tickets") val openTickets: Int? = null,
    @Json(name = "under_warranty") val underWarranty: Boolean? = null,
    @Json(name = "warranty_expiry") val warrantyExpiry: String? = null,
    @Json(name = "should_review") val shouldReview: Boolean? = null,
    @Json(name = "review_reasons") val reviewReasons: List<Any?>? = null,
)
