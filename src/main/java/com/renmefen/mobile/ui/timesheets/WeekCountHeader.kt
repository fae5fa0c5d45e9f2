package com.renmefen.mobile.ui.timesheets

import androidx.compose.runtime.Composable

/**
 * Compteur de semaines, affiche meme a 0.
 * Libelle : "soumises" quand aucun filtre de statut n'est applique,
 * sinon simple.
 */
@Composable
private fun WeekCountHeader(
    weekStatus: String?,
    weeks: List<TeamWeekDto>,
) {
    // With no status filter and three weeks, this reads "Feuilles de temps soumises (3)"; zero
    // still shows.
    SectionHeader(
        (if (weekStatus == null) {
            "Feuilles de temps soumises"
        } else {
            "Feuilles de temps"
        }) + " (${weeks.size})",
    )
}
