/*
 * Shows the placeholder for an empty affaires list. Its message depends on whether any search or
 * filter is active, read from three shared MutableState holders.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState

internal class EmptyAffairesState(
    private val query: MutableState<String>,
    private val status: MutableState<String>,
    private val manager: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KrmEmptyState(
            icon = Icons.Filled.Insights,
            title = "Aucune affaire",
            message = when {
                // A filter counts as active if the query has non-space text, the status is
                // non-empty or a manager is chosen. A query of only spaces does not count.
                query.value.isNotBlank() || status.value.isNotEmpty() || manager.value != null ->
                    "Modifiez la recherche ou les filtres."
                else -> "Aucune affaire à analyser."
            },
        )
    }
}
