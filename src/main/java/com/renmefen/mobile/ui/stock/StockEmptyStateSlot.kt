/*
 * Shows the stock list's empty state and picks the wording based on whether a search, the
 * alert-only toggle or list filters are active.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun StockEmptyStateSlot(
    lc: ListControls,
    query: MutableState<String>,
    alertOnly: MutableState<Boolean>,
) {
        // The default title and a null message appear only when the search text is blank
        // (whitespace counts as blank), alertOnly is false and lc.query has no filters. Any one of
        // these being active switches to the "no results" title with a hint.
        KrmEmptyState(
            icon = Icons.Filled.Warehouse,
            title = if (query.value.isBlank() && !alertOnly.value && !lc.query.hasFilters) {
                "Aucun article en stock"
            } else {
                "Aucun résultat"
            },
            message = if (query.value.isBlank() && !alertOnly.value && !lc.query.hasFilters) null else "Modifiez la recherche ou les filtres.",
        )
}
