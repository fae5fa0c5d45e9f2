/*
 * Renders the reorderable list of dock entries on a customization screen and turns each user
 * action into a state change plus a scheduled save. The class holds shared MutableState handles
 * for the dock, home cards, maintenance fields, message items and shortcuts. invoke reads
 * dockOrder and dockOn on each composition. Each toggle or move writes one of them back and then
 * calls scheduleSave with the full set of handles. All three actions are ignored while resetting
 * is true, and a save is scheduled only when the written value differs from the current one.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns no state of its own: every MutableState is passed in, so writes made here are seen by
 * anything else holding the same handles, and max caps how many dock entries may be enabled at
 * once.
 */
internal class AppCustomizeScreenCardContent(
    private val dockOrder: MutableState<List<String>>,
    private val dockItems: List<CustomItem>,
    private val dockOn: MutableState<Set<String>>,
    private val max: Int,
    private val scope: CoroutineScope,
    private val cardOrder: MutableState<List<String>>,
    private val cardOn: MutableState<Set<String>>,
    private val maintenancePeriod: MutableState<String>,
    private val maintenanceLimit: MutableState<String>,
    private val configurableInstances: MutableState<List<HomeCardEntry>>,
    private val msgItems: List<CustomItem>,
    private val msgOrder: MutableState<List<String>>,
    private val msgOn: MutableState<Set<String>>,
    private val supported: Boolean,
    private val shortcutList: MutableState<List<AppShortcut>>,
    private val saver: AutoSaver,
    private val store: AuthStore,
    private val resetting: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val shortcutsDirty: MutableState<Boolean>,
    private val status: MutableState<SaveStatus>
) {
    /**
     * Draws one CustomRow per resolved dock entry, in dockOrder, with dividers between rows, or a
     * placeholder caption when no entry resolves.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Ids in dockOrder with no matching CustomItem are dropped, so index below counts only
        // resolved entries and may differ from positions in dockOrder.value.
        val ordered = dockOrder.value
            .mapNotNull(
                transform = { id ->
                    dockItems.firstOrNull { it.id == id }
                }
            )
        // A locked first entry stays pinned, so nothing may move above it.
        val lockedCount =
            if (ordered.firstOrNull()?.locked ?: false) 1 else 0
        // Position of m within ordered, used for the move bounds and to skip the trailing divider.
        var index = 0
        for (m in ordered) {
            val on = dockOn.value.contains(m.id)
            // With ordered [A locked, B, C], lockedCount is 1, so B at index 1 cannot move up and
            // C at index 2 can; with no locked head, every unlocked entry past index 0 can.
            val canUp = !m.locked && index > lockedCount
            // An entry cannot move down when it is last or when the next entry is locked; in [A
            // locked, B, C], B can move down and C cannot.
            val canDown =
                !m.locked &&
                        index < ordered.size - 1 &&
                        ordered.getOrNull(index + 1)?.locked != true
            // The remember keys decide when this lambda is rebuilt; resetting is not a key but is
            // read through .value when the toggle fires, so its current value at tap time is what
            // counts.
            val onToggle =
                remember(
                    m,
                    dockOn,
                    max,
                    scope,
                    dockOrder,
                    cardOrder,
                    cardOn,
                    maintenancePeriod,
                    maintenanceLimit,
                    configurableInstances,
                    msgItems,
                    msgOrder,
                    msgOn,
                    supported,
                    shortcutList,
                    saver,
                    store
                ) {
                    { on: Boolean ->
                        if (!m.locked && !resetting.value) {
                            // Only enabling is capped: with max 4 and four ids in dockOn,
                            // switching another on shows the snackbar and leaves dockOn unchanged,
                            // while switching any entry off still goes through.
                            if (on && dockOn.value.size >= max) {
                                scope.launch {
                                    snackbar.showSnackbar("Maximum $max onglets.")
                                }
                            } else {
                                val current = dockOn.value
                                // Set plus and minus build a new set, so the MutableState receives
                                // a new value; adding an id already present or removing an absent
                                // one yields an equal set.
                                val next = if (on) current + m.id else current - m.id
                                // Equal sets skip both the write and the save, so toggling to the
                                // value already held causes no extra save.
                                if (next != dockOn.value) {
                                    dockOn.value = next
                                    // Passes every shared handle so the saver works from the whole
                                    // customization state just written, not only the dock.
                                    scheduleSave(
                                        saver,
                                        scope,
                                        msgItems,
                                        supported,
                                        dockOrder,
                                        dockOn,
                                        cardOrder,
                                        cardOn,
                                        maintenancePeriod,
                                        maintenanceLimit,
                                        configurableInstances,
                                        msgOrder,
                                        msgOn,
                                        shortcutsDirty,
                                        shortcutList,
                                        status,
                                        store,
                                        snackbar
                                    )
                                }
                            }
                        }
                    }
                }
            // Moves m one step earlier through move; canUp only decides what the row offers, and
            // this lambda does not re-check it.
            val onUp =
                remember(
                    dockOrder,
                    m,
                    dockOn,
                    cardOrder,
                    cardOn,
                    maintenancePeriod,
                    maintenanceLimit,
                    configurableInstances,
                    msgItems,
                    msgOrder,
                    msgOn,
                    supported,
                    shortcutList,
                    saver,
                    scope,
                    store
                ) {
                    {
                        if (!resetting.value) {
                            // move receives the full dockOrder.value, including ids that did not
                            // resolve to an item, and its result is compared with the current list
                            // to detect a no-op.
                            val next = move(dockOrder.value, m.id, -1, "home")
                            if (next != dockOrder.value) {
                                dockOrder.value = next
                                scheduleSave(
                                    saver,
                                    scope,
                                    msgItems,
                                    supported,
                                    dockOrder,
                                    dockOn,
                                    cardOrder,
                                    cardOn,
                                    maintenancePeriod,
                                    maintenanceLimit,
                                    configurableInstances,
                                    msgOrder,
                                    msgOn,
                                    shortcutsDirty,
                                    shortcutList,
                                    status,
                                    store,
                                    snackbar
                                )
                            }
                        }
                    }
                }
            // Same as onUp with a step of +1, moving m one place later.
            val onDown =
                remember(
                    dockOrder,
                    m,
                    dockOn,
                    cardOrder,
                    cardOn,
                    maintenancePeriod,
                    maintenanceLimit,
                    configurableInstances,
                    msgItems,
                    msgOrder,
                    msgOn,
                    supported,
                    shortcutList,
                    saver,
                    scope,
                    store
                ) {
                    {
                        if (!resetting.value) {
                            val next = move(dockOrder.value, m.id, 1, "home")
                            if (next != dockOrder.value) {
                                dockOrder.value = next
                                scheduleSave(
                                    saver,
                                    scope,
                                    msgItems,
                                    supported,
                                    dockOrder,
                                    dockOn,
                                    cardOrder,
                                    cardOn,
                                    maintenancePeriod,
                                    maintenanceLimit,
                                    configurableInstances,
                                    msgOrder,
                                    msgOn,
                                    shortcutsDirty,
                                    shortcutList,
                                    status,
                                    store,
                                    snackbar
                                )
                            }
                        }
                    }
                }
            // on and the two move flags are recomputed on every composition, while the three
            // callbacks are the remembered instances.
            CustomRow(
                m,
                on,
                canUp,
                canDown,
                onToggle,
                onUp,
                onDown
            )
            // Dividers go between rows only, so n rows get n - 1 dividers.
            if (index < ordered.size - 1) {
                KrmDivider(indent = 50.dp)
            }
            index++
        }
        // Reached when dockOrder is empty or none of its ids match an entry in dockItems.
        if (ordered.isEmpty()) {
            Text(
                text = "Aucun module disponible.",
                modifier = Modifier.padding(14.dp),
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont
            )
        }
    }
}
