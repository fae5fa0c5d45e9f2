/*
 * Builds the home dashboard. On each session change it asks the store to refresh home and day
 * data. It then derives the card list from the layout, works out the visible modules and tabs, and
 * passes them to HomeScreenContent together with shared state holders. Those holders link the
 * content back to this screen: a request for the shortcut picker is turned into navigation to the
 * customize screen, and a shortcut picked for actions opens a removal dialog, which writes any
 * failure to shortcutError.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.data.LocalAuthStore
import kotlinx.coroutines.launch

/**
 * Tableau de bord (onglet « home ») : les cartes du layout dans leur ordre (à défaut celles
 * proposées par l'organisation), les modules visibles et les accès rapides.
 */
@Composable
fun HomeScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Keyed on the session id, so switching account or signing in refreshes the data.
    LaunchedEffect(store.session?.id) {
        store.refreshHomeNow()
        store.refreshDayNow()
    }
    val showShortcutPicker = remember { mutableStateOf(false) }
    val openingShortcut = remember { mutableStateOf<String?>(null) }
    val shortcutError = remember { mutableStateOf<String?>(null) }
    val shortcutActions = remember { mutableStateOf<AppShortcut?>(null) }
    val layout = store.layout
    // homeCards is used whenever it is non-null, even when it is empty. Only a null falls back to
    // the defaults and then to every available card id. With no layout at all, the list is empty.
    val cards = layout?.homeCards
        ?: (layout?.defaults?.homeCards ?: layout?.availableCards?.map { it.id }.orEmpty()).map(HomeCardEntry::simple)
    val visible = ModuleRegistry.visible(store)
    val tabs = ModuleRegistry.tabs(store, visible)
    // L'ajout d'un accès rapide se fait depuis l'écran de personnalisation.
    LaunchedEffect(showShortcutPicker.value) {
        // This flag is a one-shot trigger. It is reset before navigating so that a later request
        // can set it true again and rerun this effect.
        if (showShortcutPicker.value) {
            showShortcutPicker.value = false
            nav.navigate("customize")
        }
    }
    Box(Modifier.fillMaxSize()) {
        // The content call returns a block that is invoked with this BoxScope. The home module is
        // left out of the module list.
        HomeScreenContent(
            store.home, cards, visible.filter { it.id != "home" }, nav, store.shortcuts, store, scope,
            store.primaryColor, store.hasModule("messaging"), store.activeMessageCategories,
            tabs.any { it.id == "affaires" }, store.hasModule("timesheets"),
            showShortcutPicker, openingShortcut, shortcutError, shortcutActions,
        )(this)
    }
    // The dialog stays open while a shortcut is held here. Confirm clears it before launching the
    // toggle, and a failure records the shortcut label, or its ref, in shortcutError.
    shortcutActions.value?.let { s ->
        AlertDialog(
            onDismissRequest = { shortcutActions.value = null },
            title = { Text(s.label ?: s.ref) },
            text = { Text("Retirer cet accès rapide de l'accueil ?") },
            confirmButton = {
                TextButton(onClick = {
                    shortcutActions.value = null
                    scope.launch { runCatching { store.toggleShortcut(s.type, s.ref) }.onFailure { shortcutError.value = s.label ?: s.ref } }
                }) { Text("Retirer") }
            },
            dismissButton = { TextButton(onClick = { shortcutActions.value = null }) { Text("Annuler") } },
        )
    }
}
