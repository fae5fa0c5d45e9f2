package com.renmefen.mobile.ui.messaging

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Réponse du marquage comme lu : nouveau total de non-lus. */
@JsonClass(generateAdapter = false)
data class MsgUnread(@Json(name = "unread_total") val unreadTotal: Int?)
