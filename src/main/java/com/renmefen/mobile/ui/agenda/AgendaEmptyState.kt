/*
 * Draws the agenda's empty-list placeholder. Its title depends on whether past events are being
 * shown. A hint to change the search or filter appears only when the search text is non-blank, a
 * status is chosen, or the list controls report active filters.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

internal class AgendaEmptyState(
    private val controls: ListControls, private val pastState: MutableState<Boolean>,
    private val queryState: MutableState<String>, private val statusState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A null message means no query, status or filter is active, so nothing could be loosened.
        KrmEmptyState(icon = Icons.Filled.Event,
            title = if (pastState.value) "Aucun événement passé" else "Rien à venir",
            message = if (queryState.value.isBlank() && statusState.value.isEmpty() && !controls.query.hasFilters) null else "Modifiez la recherche ou le filtre.")
    }
}
