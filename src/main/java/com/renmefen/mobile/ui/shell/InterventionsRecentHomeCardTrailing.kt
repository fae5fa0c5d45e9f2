/*
 * Renders the trailing controls of the recent interventions dashboard card: an add button, shown
 * only when InterventionRights.canCreate approves, followed by a "Voir tout" link. The button only
 * flips the shared showNew state to true, leaving whatever observes that state to open the
 * creation flow. Because items is read during composition, replacing its list recomposes the row
 * and re-runs the rights check.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.interventions.InterventionRights
import com.renmefen.mobile.ui.interventions.InterventionRow

// Trailing action of the recent interventions dashboard card: the "new"
// intervention shortcut (when creation is allowed) plus the "see all" link.
internal class InterventionsRecentHomeCardTrailing(
    private val store: AuthStore,
    private val nav: NavController,
    private val items: MutableState<List<InterventionRow>>,
    private val showNew: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // canCreate gets null, the current list (empty if missing) and the
            // "maintenance.create" permission result.
            if (
                InterventionRights.canCreate(
                    null,
                    items.value ?: emptyList(),
                    store.can("maintenance.create"),
                )
            ) {
                // Clicking only sets showNew to true; nothing here resets it.
                IconButton(
                    onClick = { showNew.value = true },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
            // The link is shown whether or not the add button is, and switches to the
            // "maintenance" tab through navigateTab.
            AddLink("Voir tout", { navigateTab(nav, "maintenance") })
        }
    }
}
