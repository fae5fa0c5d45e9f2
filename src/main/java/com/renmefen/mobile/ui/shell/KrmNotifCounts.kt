/*
 * Holds notification counts read from JSON and derives a to-do badge and a messages figure from
 * them.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.NotifByLevelDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class KrmNotifCounts(
    val total: Int?,
    val task: Int?,
    val notification: Int?,
    val todo: Int? = null,
    @Json(name = "inbox_total") val inboxTotal: Int? = null,
    val messages: Int? = MESSAGES_ABSENT,
    @Json(name = "by_level") val byLevel: NotifByLevelDto? = null,
    @Json(name = "max_level") val maxLevel: String? = null,
    @Json(name = "permissions_epoch") val permissionsEpoch: String? = null,
) {
    val todoBadge: Int?
        get() = inboxTotal ?: todo

    /**
     * A null messages value counts as present here; only the -1 marker reads as absent.
     */
    val hasMessages: Boolean
        get() = messages != MESSAGES_ABSENT

    val messagesUnread: Int?
        get() = messages?.takeIf { it != MESSAGES_ABSENT }

    companion object {
        // Marks a count set that carries no messages figure.
        const val MESSAGES_ABSENT = -1
    }
}
