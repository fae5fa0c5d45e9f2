/*
 * Describes one affaire as decoded from JSON, mapping snake_case keys onto Kotlin fields; only
 * uuid is non-null, and two computed properties build display text.
 */
package com.renmefen.mobile.ui.affaires

import com.renmefen.mobile.data.FlexibleDouble
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class AffaireItem(
    val uuid: String,
    val code: String?,
    val name: String?,
    val status: String?,
    @Json(name = "status_label") val statusLabel: String?,
    val city: String?,
    @Json(name = "customer_name") val customerName: String?,
    @Json(name = "manager_name") val managerName: String?,
    val progress: Int?,
    @Json(name = "start_date") val startDate: String?,
    @Json(name = "end_date") val endDate: String?,
    @Json(name = "conversation_uuid") val conversationUuid: String?,
    @Json(name = "unread_count") val unreadCount: Int?,
    @Json(name = "last_activity_at") val lastActivityAt: String?,
    @Json(name = "my_hours_week") val myHoursWeek: Double?,
    val priority: String? = null,
    @FlexibleDouble val budget: Double? = null,
    @Json(name = "archived_at") val archivedAt: String? = null,
    @Json(name = "customer_id") val customerId: Long? = null,
    @Json(name = "customer_uuid") val customerUuid: String? = null,
    val can: AffaireCan? = null,
) {
    /**
     * Joins whichever of code and name are non-null with " · ", so code "A12" with a null name
     * gives "A12"; if the joined text is empty it falls back to "Affaire".
     */
    val title: String
        get() = listOfNotNull(code, name).joinToString(" · ").ifEmpty { "Affaire" }

    /**
     * Same joining for customer and city, but returns null rather than a placeholder when the
     * result is empty.
     */
    val subtitle: String?
        get() = listOfNotNull(customerName, city).joinToString(" · ").ifEmpty { null }
}
