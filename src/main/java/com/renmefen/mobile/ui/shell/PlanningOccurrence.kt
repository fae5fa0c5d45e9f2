package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.DayEvent

/** Occurrence concrète d'un événement multi-jours étalé sur chaque jour couvert. */
data class PlanningOccurrence(
    val id: String,
    val event: DayEvent,
    /** Position 1..total pour les événements multi-jours ; null sinon. */
    val rank: Int? = null,
    val total: Int? = null,
)
