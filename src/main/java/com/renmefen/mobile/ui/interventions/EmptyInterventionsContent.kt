/*
 * Picks the empty-list title and message by checking whether any search or filter is active, and
 * for an unfiltered list by checking whether the user may create interventions.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

class EmptyInterventionsContent(private val lc: ListControls, private val canCreate: Boolean, private val query: MutableState<String>, private val status: MutableState<String>) {
  @Composable
  fun LazyItemScope.Content() {
    // A query of only whitespace counts as no search, but status must be exactly empty; e.g. query
    // " ", status "" and no list filters give noFilter true.
    val noFilter = query.value.isBlank() && status.value.isEmpty() && !lc.query.hasFilters
    KrmEmptyState(
      icon = Icons.Filled.Build,
      title = if (noFilter) "Aucune intervention" else "Aucune intervention ne correspond",
      message = if (noFilter) {
        if (canCreate) "Créez une intervention avec le bouton « + »." else "Les interventions terrain apparaîtront ici."
      } else "Modifiez la recherche ou le filtre.",
    )
  }
}
