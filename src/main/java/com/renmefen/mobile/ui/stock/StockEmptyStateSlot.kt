package com.renmefen.mobile.ui.stock

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warehouse
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

private class StockEmptyStateSlot(
    private val lc: ListControls,
    private val query: MutableState<String>,
    private val alertOnly: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override operator fun invoke(p1: LazyItemScope) {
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
}
