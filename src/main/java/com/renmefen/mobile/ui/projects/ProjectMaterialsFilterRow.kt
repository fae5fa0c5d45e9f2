/*
 * Draws a horizontally scrollable row of chips: one for "all" and one for each material status.
 * Each chip shows how many of the given materials match its status. Clicking a chip writes its
 * status key into the shared filter state. The chip whose key equals that state is drawn as
 * selected. Content is an extension on LazyItemScope, so it is called from inside a lazy list
 * item.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.components.KrmChip

/** Rangée de filtres Tout / À valider / Validé / Refusé, avec un compteur par statut. */
internal class ProjectMaterialsFilterRow(
    private val materials: List<ProjectMaterial>,
    private val filter: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Horizontal scrolling keeps all four chips reachable when they are wider than the screen.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair maps a key compared against ProjectMaterial.status to its chip label.
            listOf("" to "Tout", "pending" to "À valider", "validated" to "Validé", "rejected" to "Refusé")
                .forEach { (value, label) ->
                    // Un filtre vide compte toutes les matières.
                    val count = materials.count { value.isEmpty() || it.status == value }
                    // For example, with statuses pending, pending and validated, the chips read
                    // Tout (3), À valider (2), Validé (1) and Refusé (0).
                    KrmChip(
                        label = "$label ($count)",
                        selected = filter.value == value,
                        onClick = { filter.value = value },
                    )
                }
        }
    }
}
