package com.renmefen.mobile.data

import com.squareup.moshi.JsonClass

/** Cartes d'action de la journée, telles que renvoyées par le serveur. */
@JsonClass(generateAdapter = false)
data class DayActions(val cards: List<Map<String, Any?>>? = null)
