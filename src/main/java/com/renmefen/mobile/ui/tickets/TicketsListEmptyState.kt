/*
 * Shows the empty state for the tickets list, with text that depends on whether any search or
 * filter is active.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun LazyItemScope.TicketsListEmptyState(
    lc: ListControls,
    canCreate: Boolean,
    queryState: MutableState<String>,
    statusState: MutableState<String>,
    priorityState: MutableState<String>,
) {
    val query by queryState
    val status by statusState
    val priority by priorityState
    // The same condition is repeated for the title and the message so they always agree. A
    // whitespace-only query counts as no search because of isBlank, but status and priority must
    // be exactly empty. With no search or filter, the message suggests the + button only when
    // canCreate is true. Any non-empty status, or lc.query.hasFilters being true, switches to the
    // filtered text.
    KrmEmptyState(
                        icon = Icons.Filled.ConfirmationNumber,
                        title = if (query.isBlank() && status.isEmpty() && priority.isEmpty() && !lc.query.hasFilters) "Aucun ticket" else "Aucun ticket ne correspond",
                        message = if (query.isBlank() && status.isEmpty() && priority.isEmpty() && !lc.query.hasFilters)
                            if (canCreate) "Créez un ticket avec le bouton « + »." else "Les tickets du support apparaîtront ici."
                        else "Modifiez la recherche ou les filtres.",
                    )
}
