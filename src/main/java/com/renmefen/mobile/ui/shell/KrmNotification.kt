/*
 * Describes one notification as read from JSON and picks the place it should open.
 */
package com.renmefen.mobile.ui.shell

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class KrmNotification(
    val id: Long,
    val channel: String?,
    val type: String?,
    val module: String?,
    val title: String?,
    val body: String?,
    val color: String?,
    @Json(name = "is_read") val isRead: Boolean?,
    val priority: Int?,
    @Json(name = "created_at_human") val createdAtHuman: String?,
    @Json(name = "created_at") val createdAt: String?,
    @Json(name = "action_url") val actionUrl: String? = null,
    val url: String? = null,
    val level: String? = null,
    @Json(name = "level_color") val levelColor: String? = null,
    @Json(name = "deep_link") val deepLink: String? = null,
) {
    /**
     * Tries the type-based target from NotificationTargets first, then the first non-blank trimmed
     * deepLink, url and actionUrl, in that order; for example, a blank deepLink with url " /x "
     * yields "/x". The result is null when all of them fail.
     */
    val effectiveTarget: String?
        get() = NotificationTargets.forType(type, deepLink)
            ?: deepLink?.trim()?.takeIf { it.isNotBlank() }
            ?: url?.trim()?.takeIf { it.isNotBlank() }
            ?: actionUrl?.trim()?.takeIf { it.isNotBlank() }
}
