/*
 * Shows the placeholder for an empty maintenance contract list. It reads the shared query and
 * status states while composing, so the wording changes with the current filters.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState

// Empty list placeholder; the texts depend on whether a search or status filter is active.
private class EmptyStateItem(
    private val query: MutableState<String>,
    private val status: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Both conditions must hold for the no-contracts wording: the query is blank (whitespace
        // only counts as blank) and the status is exactly empty. For example, query "  " with
        // status "" shows the first pair of texts, while any non-empty status gives the no-results
        // pair.
        KrmEmptyState(icon=Icons.Filled.Build, title=if (query.value.isBlank() && status.value.isEmpty()) "Aucun contrat" else "Aucun résultat", message=if (query.value.isBlank() && status.value.isEmpty()) "Aucun contrat de maintenance n'est accessible pour l'instant." else "Modifiez la recherche ou le filtre de statut.")
    }
}
