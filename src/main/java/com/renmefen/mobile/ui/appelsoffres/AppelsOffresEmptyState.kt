/*
 * Chooses the title, message and optional action for the empty tender list from three inputs: the
 * search text, the status filter and the list controls' own filters. The only state it writes is
 * the status filter, which the action clears.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls
import kotlin.text.isBlank

@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.AppelsOffresEmptyState(
    lc: ListControls,
    query: MutableState<String>,
    filter: MutableState<String>,
) {
    // État vide contextualisé : distingue « aucun dossier en cours »
    // d'un filtre restrictif, d'une recherche sans résultat, d'une base vide.
    val filtered =
        query.value.isNotBlank() || filter.value != "" || lc.query.hasFilters
    KrmEmptyState(
        icon = Icons.Filled.FactCheck,
        title = if (filtered) "Aucun résultat" else "Aucun appel d'offre",
        message =
            when {
                // Search text is checked first, so a non-blank query takes this message even when
                // the open-only filter is also set.
                query.value.isNotBlank() -> "Modifiez la recherche ou le filtre de statut."
                filter.value == "__open__" ->
                    "Aucun dossier en cours de réponse. Les AO gagnés et perdus sont sous « Tous »."
                filter.value != "" -> "Aucun appel d'offre dans ce statut."
                else -> "Les appels d'offres de l'organisation apparaîtront ici."
            },
        actionLabel =
            if (filter.value == "__open__" && query.value.isBlank()) {
                "Voir tous les appels d'offres"
            } else {
                // The action shows only for the "__open__" filter with a blank search. Tapping it
                // sets the filter from "__open__" to "". The message then falls to the last
                // branch, unless the list controls still have filters.
                null
            },
        onAction = { filter.value = "" },
    )
}
