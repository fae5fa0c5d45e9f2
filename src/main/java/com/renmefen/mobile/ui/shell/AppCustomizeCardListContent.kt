/*
 * Renders the home-screen card list of a customization screen as rows with an on/off toggle and
 * up/down arrows, built by matching the saved id order against the available card items. Each user
 * action first checks the shared resetting flag, then computes a new value and writes it into the
 * matching MutableState only when it differs. After such a write it calls scheduleSave, passing
 * the card, dock, message, maintenance and shortcut states together with the saver, scope, store,
 * status and snackbar. The maintenance card adds period and limit chips under its row while it is
 * enabled, and a placeholder text appears when no card matches.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/** Cards (home screen) — order (up/down) and on/off, saved through the auto-saver. */
internal class AppCustomizeCardListContent(
    private val cardOrder: MutableState<List<String>>,
    private val cardItems: List<CustomItem>,
    private val cardOn: MutableState<Set<String>>,
    private val dockOrder: MutableState<List<String>>,
    private val dockOn: MutableState<Set<String>>,
    private val maintenancePeriod: MutableState<String>,
    private val maintenanceLimit: MutableState<String>,
    private val configurableInstances: MutableState<List<HomeCardEntry>>,
    private val msgItems: List<CustomItem>,
    private val msgOrder: MutableState<List<String>>,
    private val msgOn: MutableState<Set<String>>,
    private val shortcutsSupported: Boolean,
    private val shortcutList: MutableState<List<AppShortcut>>,
    private val saver: AutoSaver,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val resetting: MutableState<Boolean>,
    private val shortcutsDirty: MutableState<Boolean>,
    private val status: MutableState<SaveStatus>,
    private val snackbar: SnackbarHostState,
) : @Composable (ColumnScope) -> Unit {
/**
 * Compose calls this as the column body; because cardOrder and cardOn are read here, writing
 * either of them in a callback causes the list to be drawn again with the new order or toggles.
 */
@Composable
override fun invoke(column: ColumnScope) {
    // Cards in the saved order; ids without a matching item are skipped.
        val ordered = cardOrder.value.mapNotNull { id -> cardItems.firstOrNull { it.id == id } }
        // Arrow availability follows position in the displayed list: with cardOrder ["a", "x",
        // "b"] and items only for a and b, ordered is [a, b], so a gets canGoUp false and
        // canGoDown true, and b gets the reverse.
        ordered.forEachIndexed { i, item ->
            val on = item.id in cardOn.value
            // Each callback below does nothing while resetting is true, so taps made during a
            // reset change no state and schedule no save.
            CustomRow(
                item = item,
                on = on,
                canGoUp = i > 0,
                canGoDown = i < ordered.lastIndex,
                onToggle = { enabled ->
                    if (!resetting.value) {
                        // Set plus or minus returns a new set; enabling an id already present or
                        // disabling one already absent yields an equal set, so the inequality
                        // check skips both the write and the save.
                        val checked = cardOn.value
                        val next = if (enabled) checked + item.id else checked - item.id
                        if (next != cardOn.value) {
                            cardOn.value = next
                            scheduleSave(saver, scope, msgItems, shortcutsSupported,
                                dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                                maintenanceLimit, configurableInstances, msgOrder, msgOn,
                                shortcutsDirty, shortcutList, status, store, snackbar)
                        }
                    }
                },
                onMoveUp = {
                    if (!resetting.value) {
                        // The step of -1 is applied to the full saved order, not the filtered
                        // list; if move returns a list equal to the current one, nothing is
                        // written or saved.
                        val next = move(cardOrder.value, item.id, -1, null)
                        if (next != cardOrder.value) {
                            cardOrder.value = next
                            scheduleSave(saver, scope, msgItems, shortcutsSupported,
                                dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                                maintenanceLimit, configurableInstances, msgOrder, msgOn,
                                shortcutsDirty, shortcutList, status, store, snackbar)
                        }
                    }
                },
                onMoveDown = {
                    if (!resetting.value) {
                        // Same as moving up, with a step of +1.
                        val next = move(cardOrder.value, item.id, 1, null)
                        if (next != cardOrder.value) {
                            cardOrder.value = next
                            scheduleSave(saver, scope, msgItems, shortcutsSupported,
                                dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                                maintenanceLimit, configurableInstances, msgOrder, msgOn,
                                shortcutsDirty, shortcutList, status, store, snackbar)
                        }
                    }
                },
            )
            // ── Maintenance card sub-options ──
            if (item.id == "maintenance_visits" && item.id in cardOn.value) {
                // Period chips store a code string in maintenancePeriod, one of "day", "week",
                // "month" or "ongoing", while showing a French label; tapping the chip that is
                // already selected changes nothing and saves nothing.
                Row(
                    Modifier.fillMaxWidth().padding(start = 50.dp, end = 14.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    listOf("day" to "Jour", "week" to "Semaine", "month" to "Mois", "ongoing" to "En cours").forEach { (v, lbl) ->
                        KrmChip(lbl, maintenancePeriod.value == v, onClick = {
                            if (!resetting.value && maintenancePeriod.value != v) {
                                maintenancePeriod.value = v
                                scheduleSave(saver, scope, msgItems, shortcutsSupported,
                                dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                                maintenanceLimit, configurableInstances, msgOrder, msgOn,
                                shortcutsDirty, shortcutList, status, store, snackbar)
                            }
                        })
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(start = 50.dp, end = 14.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Nombre affiché :", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                    // Limit codes are strings as well, "5", "10", "20" or "all"; the chip labelled
                    // Toutes saves the non-numeric "all", and a repeated tap on the selected chip
                    // is ignored like the period chips.
                    listOf("5" to "5", "10" to "10", "20" to "20", "all" to "Toutes").forEach { (v, lbl) ->
                        KrmChip(lbl, maintenanceLimit.value == v, onClick = {
                            if (!resetting.value && maintenanceLimit.value != v) {
                                maintenanceLimit.value = v
                                scheduleSave(saver, scope, msgItems, shortcutsSupported,
                                dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                                maintenanceLimit, configurableInstances, msgOrder, msgOn,
                                shortcutsDirty, shortcutList, status, store, snackbar)
                            }
                        })
                    }
                }
            }
            // Dividers go only between rows, so none follows the last card; the maintenance chip
            // rows sit above the divider that follows their card.
            if (i < ordered.lastIndex) KrmDivider(indent = 50.dp)
        }
        // Shown when no saved id matched an item, including when cardOrder is empty or cardItems
        // is empty.
        if (ordered.isEmpty()) {
            Text(
                "Aucune carte disponible.",
                modifier = Modifier.padding(14.dp),
                style = KrmTheme.captionFont,
                color = KrmTheme.Gray.g500,
            )
        }
    }
}
