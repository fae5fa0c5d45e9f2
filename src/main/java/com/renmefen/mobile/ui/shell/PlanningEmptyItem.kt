/*
 * Shows the empty state for a planning period with nothing to list, and appends the period word to
 * the title.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState

@Composable
internal fun LazyItemScope.PlanningEmptyItem(periodWord: String, type: MutableState<String>) {
    // An empty type value selects the message that names every kind of entry, and any other value
    // selects the message for that type.
    KrmEmptyState(
        icon = Icons.Filled.CalendarMonth,
        title = "Rien $periodWord",
        message = if (type.value.isEmpty()) "Aucun congé, tâche, rendez-vous ni événement."
        else "Rien de ce type $periodWord.",
    )
}
