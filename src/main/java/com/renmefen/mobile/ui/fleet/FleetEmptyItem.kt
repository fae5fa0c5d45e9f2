/*
 * Draws the empty-list row for the fleet, showing a title and, when a search or filter is active,
 * a hint.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

internal class FleetEmptyItem(
    private val controls: ListControls,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        KrmEmptyState(
            icon = Icons.Filled.DirectionsCar,
            title = "Aucun véhicule",
            message = if (query.value.isBlank() && !controls.query.hasFilters) {
                null
            } else {
                "Modifiez la recherche ou le filtre."
            },
        )
    }
}
