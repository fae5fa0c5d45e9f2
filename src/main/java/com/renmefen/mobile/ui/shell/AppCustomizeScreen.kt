/*
 * Lets the user reorder and toggle dock tabs, home cards and message categories, manage followed
 * cards and pinned shortcuts, and saves each change automatically. AppCustomizeScreen seeds
 * remembered state from store.layout once; each section then edits its own lists and calls
 * scheduleSave. scheduleSave builds a PrefsSnapshot with snapshotOf and sends it after a debounce
 * through one AutoSaver shared by the whole screen. The AutoSaver carries the generation counter,
 * the pending snapshot, the running job and the last saved baseline, and DisposableEffect hands it
 * to AutoSaverDisposable for the screen's lifetime. move performs the one-step reorders without
 * crossing the pinned head entry, and resetting to organisation defaults cancels any queued save
 * first.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AppShortcut
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.ShortcutRef
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Types de cartes suivies, chacune avec sa propre config (hors liste des cartes simples). */
private val CONFIGURABLE_CARDS = setOf("affaire_watch", "conversation_watch", "documents_status")

/**
 * Déplace [id] de [delta] dans [list] ; rien ne passe au-dessus ou au-dessous de [pinned]
 * (l'entrée fixe en tête) ni ne sort de la liste.
 */
internal fun move(list: List<String>, id: String, delta: Int, pinned: String?): List<String> {
    // Returns the list unchanged when id is absent, when the target index is out of range, or when
    // either position holds the pinned entry. Example: for [home, a, b] with home pinned, moving a
    // by -1 targets home and does nothing, while moving it by +1 gives [home, b, a].
    val i = list.indexOf(id)
    val j = i + delta
    if (i < 0 || j !in list.indices || id == pinned || list[j] == pinned) return list
    // Swaps the two entries in a copy, leaving the input list untouched.
    return list.toMutableList().also { it[i] = it[j]; it[j] = id }
}

/** Instantané des préférences tel que l'écran l'enverrait. */
private fun snapshotOf(
    msgItems: List<CustomItem>, shortcutsSupported: Boolean,
    dockOrder: List<String>, dockOn: Set<String>, cardOrder: List<String>, cardOn: Set<String>,
    maintenancePeriod: String, maintenanceLimit: String, configurable: List<HomeCardEntry>,
    msgOrder: List<String>, msgOn: Set<String>, shortcutsDirty: Boolean, shortcuts: List<AppShortcut>,
) = PrefsSnapshot(
    tabs = dockOrder.filter { it in dockOn },
    cards = cardOrder.filter { it in cardOn }.map { id ->
        if (id == "maintenance_visits") HomeCardEntry(id, config = mapOf("period" to maintenancePeriod, "limit" to maintenanceLimit))
        else HomeCardEntry.simple(id)
    } + configurable,
    messageCategories = msgOrder.filter { id -> id in msgOn || msgItems.any { it.id == id && it.locked } },
    shortcuts = if (shortcutsSupported && shortcutsDirty) shortcuts.map { ShortcutRef(it.type, it.ref) } else null,
)

/**
 * Planifie la sauvegarde automatique : l'instantané courant remplace celui en attente et part
 * après une courte pause ; seule la dernière génération met à jour l'état affiché.
 */
internal fun scheduleSave(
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
    configurableInstances: MutableState<List<HomeCardEntry>>,
    msgOrder: MutableState<List<String>>,
    msgOn: MutableState<Set<String>>,
    shortcutsDirty: MutableState<Boolean>,
    shortcutList: MutableState<List<AppShortcut>>,
    status: MutableState<SaveStatus>,
    store: AuthStore,
    snackbar: SnackbarHostState,
) {
    // Built from the current state values: tabs and cards are the ordered ids that are switched
    // on, maintenance_visits carries its period and limit as config, followed cards come after the
    // simple ones, locked message categories stay in even when off, and shortcuts are null unless
    // they are supported and were edited.
    val snapshot = snapshotOf(
        msgItems, shortcutsSupported, dockOrder.value, dockOn.value, cardOrder.value, cardOn.value,
        maintenancePeriod.value, maintenanceLimit.value, configurableInstances.value,
        msgOrder.value, msgOn.value, shortcutsDirty.value, shortcutList.value,
    )
    // Each call takes a new generation, and a job updates status only if its generation is still
    // the latest, so an older save finishing late cannot overwrite the status of a newer edit.
    val gen = ++saver.generation
    // The snapshot waiting out the debounce; it is cleared when the delay ends or when a reset
    // cancels it.
    saver.pending = snapshot
    status.value = SaveStatus.Pending
    // Cancelling the previous job during its delay drops that snapshot, since the new one already
    // holds the same edits plus this one. Example: two toggles 300 ms apart send only the second
    // snapshot, 800 ms after it.
    saver.job?.cancel()
    saver.job = scope.launch {
        delay(800)
        saver.pending = null
        status.value = SaveStatus.Saving
        // Cancellation is rethrown so a superseded job neither reports an error nor moves the
        // baseline.
        try { savePreferencesChanges(saver, snapshot, store) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (gen == saver.generation) status.value = SaveStatus.Error
            return@launch
        }
        // The baseline moves on every successful save, even when a newer generation has since
        // taken over the status.
        saver.baseline = snapshot
        if (gen == saver.generation) status.value = SaveStatus.Saved
    }
}

/** Ligne d'un élément personnalisable : interrupteur, monter, descendre. */
@Composable
internal fun CustomRow(
    item: CustomItem,
    on: Boolean,
    canGoUp: Boolean,
    canGoDown: Boolean,
    onToggle: (Boolean) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(item.icon, null, Modifier.size(20.dp), tint = KrmTheme.Gray.g600)
        Column(Modifier.weight(1f)) {
            Text(item.label, color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            item.description?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
        // The arrows are enabled only where the caller reports that a move is possible.
        IconButton(onClick = onMoveUp, enabled = canGoUp) { Icon(Icons.Filled.KeyboardArrowUp, "Monter") }
        IconButton(onClick = onMoveDown, enabled = canGoDown) { Icon(Icons.Filled.KeyboardArrowDown, "Descendre") }
        // The switch is disabled for locked items, such as the home tab, so they cannot be
        // switched off here.
        Switch(checked = on, onCheckedChange = onToggle, enabled = !item.locked)
    }
}

/** Ligne d'un accès rapide : monter, descendre, retirer. */
@Composable
internal fun ShortcutRow(
    shortcut: AppShortcut,
    canUp: Boolean,
    canDown: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.PushPin, null, Modifier.size(20.dp), tint = KrmTheme.Gray.g600)
        Column(Modifier.weight(1f)) {
            // Falls back to the raw ref when the shortcut has no label.
            Text(shortcut.label ?: shortcut.ref, color = KrmTheme.Gray.g900, style = KrmTheme.bodyFont)
            shortcut.subtitle?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
        }
        IconButton(onClick = onUp, enabled = canUp) { Icon(Icons.Filled.KeyboardArrowUp, "Monter") }
        IconButton(onClick = onDown, enabled = canDown) { Icon(Icons.Filled.KeyboardArrowDown, "Descendre") }
        // Remove has no enabled flag, so it is always available.
        IconButton(onClick = onRemove) { Icon(Icons.Filled.Close, "Retirer") }
    }
}

/**
 * « Personnaliser mon appli » : onglets du dock, cartes d'accueil (et cartes suivies),
 * catégories de messages et accès rapides, enregistrés automatiquement ; réinitialisation
 * aux défauts de l'organisation.
 */
@Composable
fun AppCustomizeScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val layout = store.layout
    // Uses the layout's tab limit, or the registry default, clamped to 1..MAX_TABS: a layout value
    // of 0 becomes 1, and a value above the registry cap is cut down to it.
    val max = (layout?.maxTabs ?: ModuleRegistry.MAX_TABS).coerceIn(1, ModuleRegistry.MAX_TABS)
    val dockItems = layout?.availableModules.orEmpty().map { m ->
        val mod = ModuleRegistry.byLayoutId(m.id)
        // The label falls back from the layout label to the module title to the raw id; home is
        // always locked, as is any module the layout marks as locked.
        CustomItem(m.id, m.label ?: mod?.title ?: m.id, null, mod?.icon ?: Icons.Filled.Widgets, m.locked == true || m.id == "home")
    }
    // Followed card types are kept out of the simple card list; they are held in
    // configurableInstances instead.
    val cardItems = layout?.availableCards.orEmpty().filter { it.id !in CONFIGURABLE_CARDS }
        .map { CustomItem(it.id, it.label ?: it.id, it.description, Icons.Filled.Widgets) }
    val msgItems = layout?.availableMessageCategories.orEmpty()
        .map { CustomItem(it.id, it.label ?: it.id, it.description, Icons.Filled.Widgets, it.locked == true) }
    // Shortcuts can be edited only when the layout carries a shortcuts field.
    val shortcutsSupported = layout?.shortcuts != null

    // Saved tabs come first, then each other available module, with duplicates removed. Example:
    // tabs [home, b] and modules [a, b, home] give [home, b, a].
    val dockOrder = remember { mutableStateOf((layout?.tabs.orEmpty() + dockItems.map { it.id }).distinct()) }
    // Saved tabs start on, or the registry's default tabs when there is no layout; home is always
    // added.
    val dockOn = remember { mutableStateOf(((layout?.tabs ?: ModuleRegistry.tabs(store).map { it.layoutId }) + "home").toSet()) }
    val cardOrder = remember { mutableStateOf((layout?.homeCards.orEmpty().map { it.id } + cardItems.map { it.id }).distinct()) }
    // With no saved home cards, every available simple card starts switched on.
    val cardOn = remember { mutableStateOf(layout?.homeCards?.map { it.id }?.toSet() ?: cardItems.map { it.id }.toSet()) }
    val maintenanceConfig = layout?.homeCards?.firstOrNull { it.id == "maintenance_visits" }?.config
    // The period defaults to week when it is missing or not a string. The limit is kept as text,
    // defaults to 5, and a number is turned into its string form.
    val maintenancePeriod = remember { mutableStateOf(maintenanceConfig?.get("period") as? String ?: "week") }
    val maintenanceLimit = remember { mutableStateOf(maintenanceConfig?.get("limit")?.toString() ?: "5") }
    // Followed card instances keep their saved config and order.
    val configurableInstances = remember { mutableStateOf(layout?.homeCards.orEmpty().filter { it.id in CONFIGURABLE_CARDS }) }
    val msgOrder = remember { mutableStateOf((layout?.messageCategories.orEmpty() + msgItems.map { it.id }).distinct()) }
    val msgOn = remember { mutableStateOf(layout?.messageCategories?.toSet() ?: msgItems.map { it.id }.toSet()) }
    val shortcutList = remember { mutableStateOf(store.shortcuts) }
    // Stays false until the shortcut list is edited, so snapshots carry no shortcuts before then.
    val shortcutsDirty = remember { mutableStateOf(false) }
    val resetting = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf(SaveStatus.Idle) }
    val showAddWidget = remember { mutableStateOf(false) }
    // The baseline is the snapshot of the untouched initial state, with shortcuts treated as
    // unedited.
    val saver = remember {
        AutoSaver().apply {
            baseline = snapshotOf(msgItems, shortcutsSupported, dockOrder.value, dockOn.value, cardOrder.value, cardOn.value,
                maintenancePeriod.value, maintenanceLimit.value, configurableInstances.value, msgOrder.value, msgOn.value,
                false, shortcutList.value)
        }
    }
    // Keyed on the saver, which is remembered once, so the effect is set up on entry and disposed
    // when the screen leaves composition.
    DisposableEffect(saver) { AutoSaverDisposable(saver, store) }

    KrmScaffold(title = "Personnaliser mon appli", onBack = { nav.popBack() }, snackbarHostState = snackbar) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Pending and Saving share one message, and Idle shows no subtitle.
            val statusText = when (status.value) {
                SaveStatus.Pending, SaveStatus.Saving -> "Enregistrement…"
                SaveStatus.Saved -> "Enregistré"
                SaveStatus.Error -> "Échec de l'enregistrement"
                SaveStatus.Idle -> null
            }
            KrmSectionLabel("Barre d'onglets", trailing = "max $max", subtitle = statusText)
            KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), padding = 0.dp) {
                // Each section receives all the state needed to rebuild a full snapshot, because
                // any single edit saves the whole preference set.
                AppCustomizeScreenCardContent(dockOrder, dockItems, dockOn, max, scope, cardOrder, cardOn, maintenancePeriod,
                    maintenanceLimit, configurableInstances, msgItems, msgOrder, msgOn, shortcutsSupported, shortcutList,
                    saver, store, resetting, snackbar, shortcutsDirty, status)(this)
            }
            KrmSectionLabel("Cartes d'accueil")
            KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), padding = 0.dp) {
                AppCustomizeCardListContent(cardOrder, cardItems, cardOn, dockOrder, dockOn, maintenancePeriod, maintenanceLimit,
                    configurableInstances, msgItems, msgOrder, msgOn, shortcutsSupported, shortcutList, saver, scope, store,
                    resetting, shortcutsDirty, status, snackbar)(this)
            }
            KrmSectionLabel("Cartes suivies")
            KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), padding = 0.dp) {
                ConfigurableCardsColumn(configurableInstances, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                    maintenanceLimit, msgItems, msgOrder, msgOn, shortcutsSupported, shortcutList, saver, scope, store,
                    shortcutsDirty, status, snackbar)
            }
            KrmSecondaryButton("Suivre un élément", Modifier.padding(horizontal = KrmTheme.spacing), icon = Icons.Filled.Add,
                onClick = { showAddWidget.value = true })
            if (msgItems.isNotEmpty()) {
                KrmSectionLabel("Catégories de messages")
                KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), padding = 0.dp) {
                    MessageCategoriesColumn(msgOrder, msgItems, msgOn, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                        maintenanceLimit, configurableInstances, shortcutsSupported, shortcutList, saver, scope, store, resetting,
                        shortcutsDirty, status, snackbar)(this)
                }
            }
            if (shortcutsSupported) {
                // Shows the current shortcut count against 12.
                KrmSectionLabel("Accès rapides", trailing = "${shortcutList.value.size}/12")
                KrmCard(Modifier.padding(horizontal = KrmTheme.spacing), padding = 0.dp) {
                    with(ShortcutListColumn(shortcutList, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod, maintenanceLimit,
                        configurableInstances, msgItems, msgOrder, msgOn, shortcutsSupported, saver, scope, store, resetting,
                        shortcutsDirty, status, snackbar)) { KrmCard() }
                }
            }
            KrmSecondaryButton("Rétablir les défauts de l'organisation", Modifier.padding(horizontal = KrmTheme.spacing),
                enabled = !resetting.value, onClick = {
                    resetting.value = true
                    saver.job?.cancel()
                    saver.pending = null
                    scope.launch {
                        try {
                            store.resetPreferences()
                            // Leaves the screen once the reset succeeds.
                            nav.popBack()
                        } catch (e: Exception) {
                            // On failure the screen stays open and the error appears in a
                            // snackbar.
                            snackbar.showSnackbar(store.errorText(e))
                        }
                        // Re-enables the reset button whether the reset succeeded or failed.
                        resetting.value = false
                    }
                })
        }
    }
    if (showAddWidget.value) {
        AddConfigurableWidgetSheet(onDismiss = { showAddWidget.value = false }, onAdd = { entry ->
            showAddWidget.value = false
            configurableInstances.value = configurableInstances.value + entry
            scheduleSave(saver, scope, msgItems, shortcutsSupported, dockOrder, dockOn, cardOrder, cardOn, maintenancePeriod,
                maintenanceLimit, configurableInstances, msgOrder, msgOn, shortcutsDirty, shortcutList, status, store, snackbar)
        })
    }
}
