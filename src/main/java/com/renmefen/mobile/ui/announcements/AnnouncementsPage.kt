package com.renmefen.mobile.ui.announcements

import com.renmefen.mobile.data.ListMetaDto
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ---------------------------------------------------------------------------
// DTO
// ---------------------------------------------------------------------------

/** Réponse paginée Annonces. */
@JsonClass(generateAdapter = false)
data class AnnouncementsPage(
    val items: List<AnnouncementDto>? = null,
    @Json(name = "unread_count") val unreadCount: Int? = null,
    @Json(name = "receipt_mode") val receiptMode: String? = null,
    val meta: ListMetaDto? = null,
)
