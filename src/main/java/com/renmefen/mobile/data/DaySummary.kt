/*
 * Models one day's summary decoded from JSON, with each section held as a nullable list, count or
 * nested object. The isEmpty getter treats a null list or null count the same as an empty list or
 * zero. A day is therefore empty only when every checked section is absent or zero;
 * presencesPending is a bare Int, while the other counters sit inside nested objects.
 */
package com.renmefen.mobile.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Example: tickets = DayTickets(count = 0, items = listOf(t)) still gives isEmpty true, since
 * isEmpty reads tickets.count only; date, label and aiSummary never change the result.
 */
@JsonClass(generateAdapter = false)
data class DaySummary(
    val date: String? = null,
    val label: String? = null,
    val events: List<DayEvent>? = null,
    val passages: List<DayPassage>? = null,
    val interventions: DayInterventions? = null,
    val tickets: DayTickets? = null,
    @Json(name = "presences_pending") val presencesPending: Int? = null,
    @Json(name = "leaves_to_approve") val leavesToApprove: DayCount? = null,
    @Json(name = "invoices_overdue") val invoicesOverdue: DayOverdue? = null,
    val unread: DayUnread? = null,
    @Json(name = "ai_summary") val aiSummary: String? = null,
    @Json(name = "appels_offres") val appelsOffres: DayAppelsOffres? = null,
    val actions: DayActions? = null,
) {
    /** True when the day has nothing to show at all. */
    val isEmpty: Boolean
        get() =
            events.isNullOrEmpty() &&
                passages.isNullOrEmpty() &&
                interventions?.items.isNullOrEmpty() &&
                (tickets?.count ?: 0) == 0 &&
                (presencesPending ?: 0) == 0 &&
                (leavesToApprove?.count ?: 0) == 0 &&
                (invoicesOverdue?.count ?: 0) == 0 &&
                (unread?.messages ?: 0) == 0 &&
                appelsOffres?.items.isNullOrEmpty() &&
                actions?.cards.isNullOrEmpty()
}
