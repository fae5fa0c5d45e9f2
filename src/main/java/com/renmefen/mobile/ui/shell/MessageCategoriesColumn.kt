/*
 * Renders the message-category rows of a settings card in the order kept in msgOrderState, each
 * with an on/off switch and up and down move actions. Every edit first writes the new order or
 * enabled set into shared state, then calls save, which hands all settings states (dock, cards,
 * maintenance, shortcuts, messages) to scheduleSave together. Edits are ignored while
 * resettingState is true, and ignored when they leave the state unchanged.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.ui.components.KrmDivider

import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable ColumnScope lambda so an instance can be passed directly as a column's
 * content.
 */
internal class MessageCategoriesColumn(
    private val msgOrderState: MutableState<List<String>>,
    private val msgItems: List<CustomItem>,
    private val msgOnState: MutableState<Set<String>>,
    private val dockOrderState: MutableState<List<String>>,
    private val dockOnState: MutableState<Set<String>>,
    private val cardOrderState: MutableState<List<String>>,
    private val cardOnState: MutableState<Set<String>>,
    private val maintenancePeriodState: MutableState<String>,
    private val maintenanceLimitState: MutableState<String>,
    private val configurableInstancesState: MutableState<List<HomeCardEntry>>,
    private val shortcutsSupported: Boolean,
    private val shortcutListState: MutableState<List<AppShortcut>>,
    private val saver: AutoSaver,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val resettingState: MutableState<Boolean>,
    private val shortcutsDirtyState: MutableState<Boolean>,
    private val statusState: MutableState<SaveStatus>,
    private val snackbar: SnackbarHostState,
) : @Composable (ColumnScope) -> Unit {

    /**
     * Any message edit persists the whole settings snapshot, not just the message lists.
     */
    private fun save() {
        scheduleSave(
            saver, scope, msgItems, shortcutsSupported,
            dockOrderState, dockOnState, cardOrderState, cardOnState,
            maintenancePeriodState, maintenanceLimitState, configurableInstancesState,
            msgOrderState, msgOnState, shortcutsDirtyState, shortcutListState,
            statusState, store, snackbar,
        )
    }

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        val order = msgOrderState.value
        // Ids in the order with no matching item are dropped, and items whose id is missing from
        // the order are not shown.
        val orderedItems = order.mapNotNull { id -> msgItems.firstOrNull { it.id == id } }
        // A locked first item stays on top, so nothing may move above it.
        val firstLocked = orderedItems.firstOrNull()?.locked == true
        orderedItems.forEachIndexed { idx, item ->
            val active = item.id in msgOnState.value
            // With a locked first item, index 1 cannot move up, because it would pass the locked
            // row; only index 2 and later can.
            val canUp = !item.locked && idx > (if (firstLocked) 1 else 0)
            // A row also cannot move down into a locked neighbour, which keeps locked rows in
            // place.
            val canDown = !item.locked && idx < orderedItems.lastIndex &&
                orderedItems.getOrNull(idx + 1)?.locked != true
            CustomRow(
                item,
                active,
                canUp,
                canDown,
                { on ->
                    if (!item.locked && !resettingState.value) {
                        // Turning on an id already in the set, or off one not in it, yields an
                        // equal set, so no save happens.
                        val prev = msgOnState.value
                        val nextSet = if (on) prev + item.id else prev - item.id
                        if (nextSet != msgOnState.value) {
                            msgOnState.value = nextSet
                            save()
                        }
                    }
                },
                {
                    if (!resettingState.value) {
                        val next = move(msgOrderState.value, item.id, -1, "general")
                        // An unchanged result, such as moving the top row up, skips both the state
                        // write and the save.
                        if (next != msgOrderState.value) {
                            msgOrderState.value = next
                            save()
                        }
                    }
                },
                {
                    if (!resettingState.value) {
                        val next = move(msgOrderState.value, item.id, 1, "general")
                        if (next != msgOrderState.value) {
                            msgOrderState.value = next
                            save()
                        }
                    }
                },
            )
            // Dividers go only between rows, not after the last one.
            if (idx < orderedItems.lastIndex) {
                KrmDivider(indent = 50.dp)
            }
        }
    }
}
