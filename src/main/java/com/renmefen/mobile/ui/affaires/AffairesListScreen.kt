/*
 * Shows the affaires home screen as a list, kanban or planning view, with search, status, scope,
 * manager, customer and archive filters, sorting, CSV export and creation. The screen owns all
 * filter and result state as MutableState holders. An effect keyed on the filters and the list
 * controls' query calls loadAffaires, which writes the items, status counts, total, truncation
 * flag and list-level rights back into those holders. Rights are resolved from the server's can
 * map, with the user's permissions as fallback, and they decide whether creation and kanban moves
 * are offered. A kanban drop only sets pendingMove, and the status changes after confirmation. The
 * chosen view is stored in shared preferences and restored on the next opening.
 */
package com.renmefen.mobile.ui.affaires

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.CsvExport
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmExportButton
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Vues de la liste des affaires (clé → libellé). */
internal val AFFAIRE_VIEWS: List<Pair<String, String>> = listOf(
    "list" to "Liste",
    "kanban" to "Kanban",
    "planning" to "Planning",
)

/** Puces de statut de repli ; la valeur vide signifie « tous les statuts ». */
internal val AFFAIRE_STATUS_FILTERS: List<Pair<String, String>> = listOf("" to "Toutes") + AFFAIRE_STATUSES

/**
 * This preferences file is written by selectView and read when the screen first composes. Both use
 * the key "view".
 */
private const val AFFAIRES_PREFS = "krm_affaires"

/** Change la vue et la mémorise pour la prochaine ouverture. */
internal fun selectView(context: Context, view: MutableState<String>, key: String) {
    // The state is set first so the view switches immediately. apply() then writes the preference
    // in the background.
    view.value = key
    context.getSharedPreferences(AFFAIRES_PREFS, Context.MODE_PRIVATE).edit().putString("view", key).apply()
}

/** Une carte peut changer de colonne si le droit global le permet et que l'affaire ne l'interdit pas. */
internal fun canMoveAffaire(item: AffaireItem, canMove: Boolean): Boolean =
    canMove && CanRule.resolve(item.can?.update, true)

/** Charge la liste avec les filtres courants (toutes les pages, cf. [AffaireRepository.list]). */
internal suspend fun loadAffaires(
    repository: AffaireRepository, store: AuthStore, controls: ListControls,
    items: MutableState<List<AffaireItem>>, loading: MutableState<Boolean>, error: MutableState<String?>,
    query: MutableState<String>, status: MutableState<String>, scopeAll: MutableState<Boolean>,
    mineManager: MutableState<Boolean>, withArchived: MutableState<Boolean>,
    customerFilter: MutableState<Pair<String, String>?>, listCan: MutableState<Map<String, Boolean>>,
    statusCounts: MutableState<Map<String, Int>>, serverTotal: MutableState<Int?>, truncated: MutableState<Boolean>,
) {
    loading.value = true
    // Unlike the time-entries loader, this clears the error before the request, so an old message
    // disappears as soon as a reload starts.
    error.value = null
    try {
        // Scope is "all" only when that toggle is on, and the manager id is sent only for "mine".
        // The customer filter sends only the first element of its pair, and the list controls add
        // their sort and facet parameters.
        val list = repository.list(
            query = query.value,
            status = status.value,
            scope = if (scopeAll.value) "all" else null,
            managerId = if (mineManager.value) store.userId else null,
            showArchived = withArchived.value,
            customerId = customerFilter.value?.first,
            extra = controls.params(),
        )
        // Each holder is written only on success. After a failure, items, counts and rights keep
        // their previous values.
        items.value = list.items
        statusCounts.value = list.statusCounts ?: emptyMap()
        // The top-level total is preferred, with the meta total as fallback. When both are
        // missing, the total becomes null.
        serverTotal.value = list.total ?: list.meta?.total
        truncated.value = list.truncated
        listCan.value = list.can ?: emptyMap()
        // This feeds facets, sort options, meta and summary back into the list controls for their
        // menus and summary.
        controls.absorb(list.facets, list.sortOptions, list.meta, list.summary)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a newer filter change can replace this load without it
        // showing as an error.
        throw e
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}

/** Pull-to-refresh de la liste : recharge avec les filtres courants. */
internal suspend fun affairesListRefresh(
    refreshing: MutableState<Boolean>, repository: AffaireRepository, store: AuthStore, controls: ListControls,
    items: MutableState<List<AffaireItem>>, loading: MutableState<Boolean>, error: MutableState<String?>,
    query: MutableState<String>, status: MutableState<String>, scopeAll: MutableState<Boolean>,
    mineManager: MutableState<Boolean>, withArchived: MutableState<Boolean>,
    customerFilter: MutableState<Pair<String, String>?>, listCan: MutableState<Map<String, Boolean>>,
    statusCounts: MutableState<Map<String, Int>>, serverTotal: MutableState<Int?>, truncated: MutableState<Boolean>,
) {
    // This flag only drives the pull-to-refresh indicator. loadAffaires still sets loading on its
    // own.
    refreshing.value = true
    loadAffaires(repository, store, controls, items, loading, error, query, status, scopeAll, mineManager,
        withArchived, customerFilter, listCan, statusCounts, serverTotal, truncated)
    refreshing.value = false
}

/** Actions de l'en-tête : appels d'offres, tri, export CSV et création. */
@Composable
internal fun RowScope.affairesListHeaderActions(
    canCreate: Boolean, controls: ListControls, context: Context, aoVisible: Boolean, nav: NavController,
    store: AuthStore, creating: MutableState<Boolean>, exporting: MutableState<Boolean>,
    items: MutableState<List<AffaireItem>>, error: MutableState<String?>,
) {
    // The tender-calls icon is shown only when the caller reports that module as available.
    if (aoVisible) {
        IconButton(onClick = { nav.navigate("appels_offres") }) {
            Icon(Icons.Filled.FactCheck, contentDescription = "Appels d'offres")
        }
    }
    // Portefeuille de rentabilité (route « affaires_profitability »), pour qui a le droit de la voir.
    if (store.can("affaires.profitability")) {
        IconButton(onClick = { nav.navigate("affaires_profitability") }) {
            Icon(Icons.Filled.TrendingUp, contentDescription = "Rentabilité")
        }
    }
    // The sort menu edits the controls, and its query is one of the reload effect's keys.
    KrmSortMenuButton(controls)
    // L'export reprend les affaires chargées, avec les filtres en cours.
    KrmExportButton(busy = exporting.value) {
        // The busy flag is set and reset within the same click handler, around the empty check and
        // the share call.
        exporting.value = true
        // With no loaded rows, the export reports an error instead of sharing an empty file.
        if (items.value.isEmpty()) {
            error.value = "Aucune affaire à exporter avec ces filtres."
        } else {
            // Each row has ten values in the same order as the ten headers. Null fields become "",
            // and a progress of 40 is written as "40 %".
            CsvExport.share(
                context, "affaires",
                CsvExport.build(
                    listOf("Code", "Nom", "Statut", "Client", "Ville", "Responsable", "Avancement", "Début", "Fin", "Budget"),
                    items.value.map { a ->
                        listOf(
                            a.code, a.name, a.statusLabel ?: affaireStatusLabel(a.status), a.customerName, a.city,
                            a.managerName, a.progress?.let { "$it %" }, CsvExport.date(a.startDate),
                            CsvExport.date(a.endDate), CsvExport.money(a.budget),
                        ).map { it ?: "" }
                    },
                ),
            )
        }
        // This runs after both branches, so the button is released even when nothing was exported.
        exporting.value = false
    }
    if (canCreate) {
        // This only opens the creation sheet. The actual creation happens in AffaireFormSheet,
        // further down in the screen.
        IconButton(onClick = { creating.value = true }) {
            Icon(Icons.Filled.Add, contentDescription = "Nouvelle affaire")
        }
    }
}

/** Vue liste : une carte par affaire, le tap ouvre son détail. */
@Composable
internal fun affairesListContent(
    nav: NavController,
    items: MutableState<List<AffaireItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The spinner shows only while there are no rows. The empty state is skipped when an error
        // is set, so a failed first load shows no placeholder.
        when {
            loading.value && items.value.isEmpty() -> item { KrmLoading() }
            items.value.isEmpty() && error.value == null -> item {
                KrmEmptyState(
                    icon = Icons.Filled.Construction,
                    title = "Aucune affaire",
                    message = if (query.value.isNotBlank()) "Modifiez la recherche ou les filtres." else "Aucune affaire ne vous est affectée.",
                )
            }
            else -> items(items.value, key = { it.uuid }) { a ->
                KrmCard(onClick = { nav.navigate("affaires/${a.uuid}") }) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text(a.title, style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            a.subtitle?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1) }
                        }
                        // The badge appears only for a positive unread count, and a null count is
                        // treated as 0.
                        if ((a.unreadCount ?: 0) > 0) KrmBadge("${a.unreadCount}")
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The server's label is preferred, and the local label for the status code
                        // is the fallback.
                        Text(a.statusLabel ?: affaireStatusLabel(a.status), style = KrmTheme.captionFont, color = affaireStatusTint(a.status))
                        a.progress?.let { Text("$it %", style = KrmTheme.captionFont, color = KrmTheme.Gray.g500) }
                        a.managerName?.let { Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g500, maxLines = 1) }
                    }
                }
            }
        }
    }
}

/** Écran d'accueil du module Affaires : liste, kanban ou planning. */
@Composable
fun AffairesListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val session = store.session ?: return
    val repository = remember(session) { AffaireRepository(session) }
    val controls = rememberListControls(arrayOf("status"))
    val items = remember { mutableStateOf<List<AffaireItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val view = remember {
        // The view saved by selectView is restored once per composition, with "list" used when
        // nothing has been stored yet.
        mutableStateOf(context.getSharedPreferences(AFFAIRES_PREFS, Context.MODE_PRIVATE).getString("view", null) ?: "list")
    }
    val statusCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val status = remember { mutableStateOf("") }
    val scopeAll = remember { mutableStateOf(false) }
    val mineManager = remember { mutableStateOf(false) }
    val withArchived = remember { mutableStateOf(false) }
    val customerFilter = remember { mutableStateOf<Pair<String, String>?>(null) }
    val customerMenu = remember { mutableStateOf(false) }
    val truncated = remember { mutableStateOf(false) }
    val serverTotal = remember { mutableStateOf<Int?>(null) }
    val moving = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val pendingMove = remember { mutableStateOf<Pair<AffaireItem, String>?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val listCan = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val creating = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    // This resolves the server's list-level "create" flag, with the user's create permission as
    // the fallback.
    val canCreate = CanRule.resolve(listCan.value, "create", store.can("affaires.create"))
    // Moving uses the "update" flag, with a fallback of either update or manage permission.
    // canMoveAffaire then narrows this per card.
    val canMove = CanRule.resolve(listCan.value, "update", store.can("affaires.update") || store.can("affaires.manage"))

    // A change to any key cancels the running effect, including its pending delay, and starts a
    // new one.
    LaunchedEffect(query.value, status.value, scopeAll.value, mineManager.value, withArchived.value, customerFilter.value, controls.query) {
        // Only a non-empty search waits for the debounce, so fast typing sends one request.
        // Clearing the search or changing another filter reloads immediately.
        if (query.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        loadAffaires(repository, store, controls, items, loading, error, query, status, scopeAll, mineManager,
            withArchived, customerFilter, listCan, statusCounts, serverTotal, truncated)
    }

    // AffairesListScreenContent returns a content function, which is invoked here with the
    // scaffold padding. It receives every holder so the views and the header can read and change
    // them.
    KrmScaffold { padding ->
        AffairesListScreenContent(
            store.unreadAffaires, controls, true, canMove, nav, scope,
            repository, store, items, canCreate, context, store.hasModule("appels_offres"), creating, exporting, error,
            query, view, statusCounts, status, scopeAll, mineManager, withArchived, customerFilter, customerMenu,
            truncated, serverTotal, moving, loading, pendingMove, refreshing, listCan,
        )(padding)
    }

    // Un dépôt Kanban demande confirmation avant de changer le statut.
    pendingMove.value?.let { (a, target) ->
        AlertDialog(
            onDismissRequest = { pendingMove.value = null },
            title = { Text("Changer le statut") },
            text = { Text("Passer « ${a.title} » en « ${affaireStatusLabel(target)} » ?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingMove.value = null
                    scope.launch {
                        // This flag marks the status change as in progress until the update and
                        // the reload finish.
                        moving.value = true
                        try {
                            // The list is reloaded only after the update succeeds. If the update
                            // fails, the error is shown and the old list stays.
                            repository.updateStatus(a.uuid, target)
                            loadAffaires(repository, store, controls, items, loading, error, query, status, scopeAll,
                                mineManager, withArchived, customerFilter, listCan, statusCounts, serverTotal, truncated)
                        } catch (e: Exception) {
                            error.value = store.errorText(e)
                        }
                        moving.value = false
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = { TextButton(onClick = { pendingMove.value = null }) { Text("Annuler") } },
        )
    }
    // Nouvelle affaire : formulaire servi, puis ouverture de la fiche créée.
    if (creating.value) {
        // A null first argument opens an empty form for a new affaire. After a save, the sheet
        // closes and the new affaire's detail page opens.
        AffaireFormSheet(null, onDismiss = { creating.value = false }, onSaved = { saved ->
            creating.value = false
            nav.navigate("affaires/${saved.uuid}")
        })
    }
}
