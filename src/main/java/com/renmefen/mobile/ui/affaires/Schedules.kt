package com.renmefen.mobile.ui.affaires

import com.squareup.moshi.JsonClass

/**
 * Liste des échéances, avec les permissions `can` associées.
 */
@JsonClass(generateAdapter = false)
data class Schedules(
    val schedules: List<Schedule>? = null,
    val can: Map<String, Boolean>? = null,
)
