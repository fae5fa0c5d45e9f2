package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Un niveau tel que renvoyé par le serveur (tous les champs sont facultatifs → prudent). */
@JsonClass(generateAdapter = false)
data class NotifLevelDto(
    val key: String? = null,
    val rank: Int? = null,
    val label: String? = null,
    val color: String? = null,
    val behavior: NotifBehaviorDto? = null,
)
