/*
 * Shows a ticket's three action buttons side by side (status, priority and assignment), with a
 * progress line below them while an action is running. The caller owns all state as MutableState
 * holders. This composable reads them to enable each button and sets the menu-open flags. It then
 * passes the same holders on to the menu item composables and to openAssign. Changes those callees
 * make are seen by the caller and by this row on its next recomposition.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list item block, such as
 * the detail screen's list.
 */
@Composable
internal fun LazyItemScope.TicketDetailActionsItem(
    detail: TicketDetail,
    loading: MutableState<Boolean>,
    actionBusy: MutableState<Boolean>,
    canReply: MutableState<Boolean>,
    canUpdate: MutableState<Boolean>,
    canStatus: MutableState<Boolean>,
    canAssign: MutableState<Boolean>,
    canDelete: MutableState<Boolean>,
    statusMenu: MutableState<Boolean>,
    priorityMenu: MutableState<Boolean>,
    showAssign: MutableState<Boolean>,
    agents: MutableState<List<TicketAgent>>,
    agentsLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    detailState: MutableState<TicketDetail?>,
    repository: TicketRepository,
    store: AuthStore,
    scope: CoroutineScope,
    id: String,
    primary: Color,
    listState: LazyListState,
) {
    // Top alignment keeps the three buttons level even when an open dropdown occupies its box.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each of the three boxes has weight 1f, so after the two 8dp gaps each gets one third of
        // the remaining width. The box wraps the button and its menu so the dropdown anchors at
        // the button.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The button is enabled only when no action is busy and status changes are permitted.
            // For example, if actionBusy is true, it is disabled even when canStatus is true.
            ActionButton(
                icon = Icons.Filled.Check,
                label = "Statut",
                enabled = !actionBusy.value && canStatus.value,
                onClick = { statusMenu.value = true },
            )
            // The expanded state follows statusMenu, and dismissing the menu by tapping outside or
            // pressing back sets it to false.
            DropdownMenu(
                statusMenu.value,
                { statusMenu.value = false },
                containerColor = KrmTheme.cardBackground,
            ) {
                // Passes the ticket, repository, scope, id and every shared holder, including
                // statusMenu and the permission flags, so StatusMenuItems can change them.
                StatusMenuItems(
                    detail,
                    repository,
                    scope,
                    id,
                    listState,
                    store,
                    primary,
                    statusMenu,
                    actionBusy,
                    error,
                    detailState,
                    loading,
                    canReply,
                    canUpdate,
                    canStatus,
                    canAssign,
                    canDelete,
                )
            }
        }
        // Same layout as the status box, but gated by canUpdate instead of canStatus.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            ActionButton(
                icon = Icons.Filled.Flag,
                label = "Priorité",
                enabled = !actionBusy.value && canUpdate.value,
                onClick = { priorityMenu.value = true },
            )
            DropdownMenu(
                priorityMenu.value,
                { priorityMenu.value = false },
                containerColor = KrmTheme.cardBackground,
            ) {
                // Takes the same arguments in the same order as StatusMenuItems, with priorityMenu
                // in place of statusMenu.
                PriorityMenuItems(
                    detail,
                    repository,
                    scope,
                    id,
                    listState,
                    store,
                    primary,
                    priorityMenu,
                    actionBusy,
                    error,
                    detailState,
                    loading,
                    canReply,
                    canUpdate,
                    canStatus,
                    canAssign,
                    canDelete,
                )
            }
        }
        // The assign action has no dropdown here. It is gated by canAssign.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            ActionButton(
                icon = Icons.Filled.Person,
                label = "Assigner",
                enabled = !actionBusy.value && canAssign.value,
                onClick = {
                    openAssign(
                        repository,
                        scope,
                        showAssign,
                        agents,
                        agentsLoading,
                        store,
                        error,
                    )
                },
            )
        }
    }
    // Shown whenever actionBusy is true, which is the same flag that disables all three buttons
    // above.
    if (actionBusy.value)
        KrmLoading(Modifier.padding(top = 6.dp), "Mise à jour…")
}
