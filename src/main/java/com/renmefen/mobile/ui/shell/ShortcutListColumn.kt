/*
 * Draws the editable list of pinned shortcuts inside a column, with a hint when there are none.
 * Each row moves its shortcut up or down by swapping it with a neighbour, or removes it by key.
 * Every edit replaces the list state, sets the shortcuts dirty flag and calls scheduleSave with
 * all the preference states the class holds. Edits are ignored while resetting is true.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

internal class ShortcutListColumn(
    private val shortcutList: MutableState<List<AppShortcut>>,
    private val dockOrder: MutableState<List<String>>,
    private val dockOn: MutableState<Set<String>>,
    private val cardOrder: MutableState<List<String>>,
    private val cardOn: MutableState<Set<String>>,
    private val maintenancePeriod: MutableState<String>,
    private val maintenanceLimit: MutableState<String>,
    private val configurableInstances: MutableState<List<HomeCardEntry>>,
    private val msgItems: List<CustomItem>,
    private val msgOrder: MutableState<List<String>>,
    private val msgOn: MutableState<Set<String>>,
    private val shortcutsSupported: Boolean,
    private val saver: AutoSaver,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val resetting: MutableState<Boolean>,
    private val shortcutsDirty: MutableState<Boolean>,
    private val status: MutableState<SaveStatus>,
    private val snackbar: SnackbarHostState,
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called where a ColumnScope receiver
     * is in scope.
     */
    @Composable
    fun ColumnScope.KrmCard() {
        // The hint is shown on top of the loop below, which draws nothing when the list is empty.
        if (shortcutList.value.isEmpty()) {
            Text(
                "Aucun accès rapide. Touchez « + Ajouter » pour épingler un dossier GED, une conversation, une affaire ou un projet (ou utilisez l'icône épingle depuis leur écran).",
                modifier = Modifier.padding(14.dp),
                color = KrmTheme.Gray.g500,
                style = KrmTheme.captionFont,
            )
        }
        // For a list of three, index 0 gets only canDown and index 2 only canUp, matching the
        // bounds checks repeated in the callbacks.
        shortcutList.value.forEachIndexed { index, shortcut ->
            ShortcutRow(
                shortcut = shortcut,
                canUp = index > 0,
                canDown = index < shortcutList.value.lastIndex,
                onUp = {
                    if (!resetting.value && index > 0) {
                        // The swap works on a copy and assigns a new list, so Compose sees a
                        // changed value; with [A, B, C] and index 1 the result is [B, A, C].
                        val list = shortcutList.value.toMutableList()
                        list[index] = list[index - 1]
                        list[index - 1] = shortcut
                        shortcutList.value = list
                        // The dirty flag is set before scheduleSave, which receives it along with
                        // the updated list.
                        shortcutsDirty.value = true
                        scheduleSave(saver, scope, msgItems, shortcutsSupported,
                            dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, configurableInstances, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
                    }
                },
                onDown = {
                    if (!resetting.value && index < shortcutList.value.lastIndex) {
                        // This mirrors the upward move: index 1 in [A, B, C] gives [A, C, B].
                        val list = shortcutList.value.toMutableList()
                        list[index] = list[index + 1]
                        list[index + 1] = shortcut
                        shortcutList.value = list
                        shortcutsDirty.value = true
                        scheduleSave(saver, scope, msgItems, shortcutsSupported,
                            dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, configurableInstances, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
                    }
                },
                onRemove = {
                    if (!resetting.value) {
                        // Removal filters by key rather than by index, so every shortcut with that
                        // key is dropped.
                        shortcutList.value = shortcutList.value.filter { it.key != shortcut.key }
                        shortcutsDirty.value = true
                        scheduleSave(saver, scope, msgItems, shortcutsSupported,
                            dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit, configurableInstances, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
                    }
                },
            )
            // Dividers go only between rows, never after the last one.
            if (index < shortcutList.value.lastIndex) KrmDivider(indent = 50.dp)
        }
    }
}
