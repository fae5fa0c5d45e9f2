/*
 * Renders the tickets home card's header row: an optional add button and a "Voir tout" link to the
 * tickets tab. The button does not open anything itself. It only sets showNewDelegate, and the
 * caller owns that state and reacts to it. The permission map also comes from caller-owned state,
 * so the button appears or disappears when the caller updates it.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.CanRule

@Composable
internal fun TicketsListHomeCardContent(
    store: AuthStore,
    nav: NavController,
    ticketsCanDelegate: MutableState<Map<String, Boolean>>,
    showNewDelegate: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The "new ticket" button only shows when the create permission resolves to true
        if (CanRule.resolve(ticketsCanDelegate.value, "create", store.can("ticketing.create"))) {
            val onNew = remember { { showNewDelegate.value = true } }
            IconButton(onNew, Modifier.size(28.dp)) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }
        // Keyed on nav, so navigation always goes through the current NavController.
        val onClick = remember(nav) { { navigateTab(nav, "tickets") } }
        AddLink("Voir tout", onClick)
    }
}
