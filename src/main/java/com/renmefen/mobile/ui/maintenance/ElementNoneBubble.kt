/*
 * Renders a chip that empties the shared element-id selection; it shows as selected exactly when
 * that set is already empty.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmChip

/** Bulle « Aucun » : vide la sélection d'éléments. */
@Composable
internal fun ElementNoneBubble(elementIds: MutableState<Set<Long>>) {
    KrmChip(
        label = "Aucun",
        selected = elementIds.value.isEmpty(),
        onClick = { elementIds.value = emptySet() },
    )
}
