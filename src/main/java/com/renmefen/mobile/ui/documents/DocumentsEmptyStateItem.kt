/*
 * Shows the document list's empty-state placeholder and chooses its wording from the search and
 * filter state. It shows "no documents yet" text only when nothing narrows the list, and "no
 * results" text otherwise.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun LazyItemScope.DocumentsEmptyState(
    lc: ListControls,
    query: MutableState<String>,
    type: MutableState<String>,
    status: MutableState<String>,
) {
    KrmEmptyState(
        icon = Icons.Filled.Description,
        title = if (query.value.isBlank() && type.value.isEmpty() && status.value.isEmpty() && !lc.query.hasFilters) "Aucun document" else "Aucun résultat",
        message = if (query.value.isBlank() && type.value.isEmpty() && status.value.isEmpty() && !lc.query.hasFilters) "Aucun document n'est accessible pour l'instant." else "Modifiez la recherche ou les filtres.",
    )
}
