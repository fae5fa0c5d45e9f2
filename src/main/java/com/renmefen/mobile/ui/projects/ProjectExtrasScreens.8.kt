package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.documents.docFmtDate

/**
 * Keeps the first 10 characters as the day key; non-event, non-time-entry items use dueDate,
 * falling back to startDate.
 */
internal fun agendaDay(e: ProjectAgendaItem): String? = when (e.type) {
    "event" -> e.startAt?.take(10)
    "time_entry" -> e.date?.take(10)
    else -> (e.dueDate ?: e.startDate)?.take(10)
}

/** Ligne secondaire selon le type de l'item, en FR. */
internal fun agendaSubtitle(e: ProjectAgendaItem): String = when (e.type) {
    "event" -> {
        val horaire = if (e.allDay == true) {
            "Toute la journée"
        } else {
            // Characters 12–16 give the HH:mm part; a missing or blank bound is dropped, so the
            // other shows alone.
            listOfNotNull(
                e.startAt?.drop(11)?.take(5)?.ifBlank { null },
                e.endAt?.drop(11)?.take(5)?.ifBlank { null },
            ).joinToString(" – ").ifBlank { null }
        }
        // Falls back to "Rendez-vous" when all parts are absent.
        listOfNotNull(horaire, e.location?.ifBlank { null }, e.calendar)
            .joinToString(" · ")
            .ifBlank { "Rendez-vous" }
    }
    "milestone" -> listOfNotNull(
        "Jalon",
        "terminé".takeIf { e.status == "completed" },
    ).joinToString(" · ")
    "task" -> listOfNotNull(
        "Tâche",
        taskStatusLabel(e.status),
        docFmtDate(e.startDate)?.let { "début $it" },
    ).joinToString(" · ")
    "time_entry" -> "Heures saisies"
    else -> e.type.orEmpty()
}
