/*
 * Renders the configurable home-card entries as a reorderable list, or a hint caption when there
 * are none. Each row gets up, down and remove callbacks. Each callback replaces the list held in
 * configurableInstances with a new one, then calls scheduleSave with every settings state passed
 * in. swap copies the list, exchanges two positions and skips both the change and the save when
 * the target index falls outside the list.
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

// Cartes configurables : liste réordonnable, chaque entrée avec sa propre config.
// Toute modification (monter, descendre, retirer) planifie une sauvegarde.
@Composable
internal fun ColumnScope.ConfigurableCardsColumn(
    configurableInstances: MutableState<List<HomeCardEntry>>,
    dockOrder: MutableState<List<String>>,
    dockOn: MutableState<Set<String>>,
    cardOrder: MutableState<List<String>>,
    cardOn: MutableState<Set<String>>,
    maintenancePeriod: MutableState<String>,
    maintenanceLimit: MutableState<String>,
    msgItems: List<CustomItem>,
    msgOrder: MutableState<List<String>>,
    msgOn: MutableState<Set<String>>,
    shortcutsSupported: Boolean,
    shortcutList: MutableState<List<AppShortcut>>,
    saver: AutoSaver,
    scope: CoroutineScope,
    store: AuthStore,
    shortcutsDirty: MutableState<Boolean>,
    status: MutableState<SaveStatus>,
    snackbar: SnackbarHostState,
) {
    // With no entries, a hint caption replaces the rows entirely, so no callbacks are built.
    if (configurableInstances.value.isEmpty()) {
        Text(
            "Suivez une affaire ou une conversation précise, ou un statut de documents — chacun avec sa propre config.",
            style = KrmTheme.captionFont, color = KrmTheme.Gray.g500,
            modifier = Modifier.padding(14.dp),
        )
    } else {
        for ((i, ins) in configurableInstances.value.withIndex()) {
            // Bounds per row: with 3 entries, row 0 gets canUp false and row 2 gets canDown false,
            // so the row can disable those actions.
            val canUp = i > 0
            val canDown = i < configurableInstances.value.lastIndex
            // The index i is a remember key, so when an entry changes position the lambda is
            // rebuilt and swaps with the new i - 1 rather than a stale index.
            val doneUp = remember(configurableInstances, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, msgItems, msgOrder, msgOn, shortcutsSupported, shortcutList, saver, scope, store, i) {
                {
                    swap(configurableInstances, i, i - 1, saver, scope, msgItems, shortcutsSupported, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
                }
            }
            val doneDown = remember(configurableInstances, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, msgItems, msgOrder, msgOn, shortcutsSupported, shortcutList, saver, scope, store, i) {
                {
                    swap(configurableInstances, i, i + 1, saver, scope, msgItems, shortcutsSupported, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
                }
            }
            // Keyed on the entry itself rather than its index, because removal works by key and
            // not by position.
            val doneRemove = remember(configurableInstances, ins, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, msgItems, msgOrder, msgOn, shortcutsSupported, shortcutList, saver, scope, store) {
                {
                    // Filtering by key drops every entry with that key. Assigning a new list
                    // instead of mutating in place is what lets the MutableState register the
                    // change.
                    configurableInstances.value = configurableInstances.value.filter { it.key != ins.key }
                    scheduleSave(saver, scope, msgItems, shortcutsSupported, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, configurableInstances, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
                }
            }
            ConfigurableWidgetRow(
                entry = ins,
                canUp = canUp, canDown = canDown,
                onUp = doneUp, onDown = doneDown, onRemove = doneRemove,
            )
            // Dividers go only between rows: 3 entries give 2 dividers, none after the last.
            if (i < configurableInstances.value.lastIndex) KrmDivider(indent = 14.dp)
        }
    }
}

// Échange deux cartes configurables (monter/descendre) et planifie la sauvegarde ;
// une cible hors de la liste est ignorée.
private fun swap(
    configurableInstances: MutableState<List<HomeCardEntry>>,
    i: Int,
    j: Int,
    saver: AutoSaver,
    scope: CoroutineScope,
    msgItems: List<CustomItem>,
    shortcutsSupported: Boolean,
    dockOrder: MutableState<List<String>>,
    dockOn: MutableState<Set<String>>,
    cardOrder: MutableState<List<String>>,
    cardOn: MutableState<Set<String>>,
    maintenancePeriod: MutableState<String>,
    maintenanceLimit: MutableState<String>,
    msgOrder: MutableState<List<String>>,
    msgOn: MutableState<Set<String>>,
    shortcutsDirty: MutableState<Boolean>,
    shortcutList: MutableState<List<AppShortcut>>,
    status: MutableState<SaveStatus>,
    store: AuthStore,
    snackbar: SnackbarHostState,
) {
    // Only j is range-checked, since callers pass the current index as i. Moving row 0 up gives j
    // = -1, so nothing changes and no save is scheduled.
    if (j >= 0 && j <= configurableInstances.value.lastIndex) {
        // Works on a copy so the state receives a new list instance.
        val list = configurableInstances.value.toMutableList()
        val entry = list[i]
        list[i] = list[j]
        list[j] = entry
        // The state is updated before scheduleSave, so the state handed to it already holds the
        // swapped order.
        configurableInstances.value = list
        scheduleSave(saver, scope, msgItems, shortcutsSupported, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, configurableInstances, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
    }
}
