/*
 * Renders the placeholder shown when the PIM product list has no items, adding a hint only when a
 * search text or filters could explain the empty result.
 */
package com.renmefen.mobile.ui.pim

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

private class PimListEmptyItem(
    private val lc: ListControls,
    private val query: androidx.compose.runtime.MutableState<String>,
) :
    @Composable
    (androidx.compose.foundation.lazy.LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope) {
        KrmEmptyState(
            icon = Icons.Filled.Inventory2,
            title = "Aucun article",
            message = if (query.value.isBlank() && !lc.query.hasFilters) null else "Modifiez la recherche ou les filtres.",
        )
    }
}
