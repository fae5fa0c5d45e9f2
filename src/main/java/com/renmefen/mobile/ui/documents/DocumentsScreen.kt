/*
 * Shows a paged, filterable list of documents, with bulk actions, group sending and creation
 * sheets launched from the list. All state lives in remembered Compose state inside
 * DocumentsScreen. A local suspend load function asks DocumentRepository for one page, using the
 * search text, the type, status, direction and year filters and the shared list-control
 * parameters, and then either replaces or extends items. Two LaunchedEffects trigger reloads:
 * filter changes reload at once, and search text reloads after a 350 ms pause; both first cancel
 * any pending "load more" job. Confirming a bulk action calls DocumentExtrasRepository.bulk, shows
 * a counts banner and reloads. DocTotalsStrip and DocumentRow draw the summary strip and each list
 * row.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmHubControls
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmReceivable
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSelectionToolbar
import com.renmefen.mobile.ui.components.ListGroup
import com.renmefen.mobile.ui.components.ListView
import com.renmefen.mobile.ui.components.activeFacets
import com.renmefen.mobile.ui.components.advQuery
import com.renmefen.mobile.ui.components.reset
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Filtres de type (clé serveur → libellé), la clé vide signifie « tous ».
internal val TYPE_FILTERS = listOf(
    "" to "Tous",
    "invoice" to "Factures",
    "quote" to "Devis",
    "credit_note" to "Avoirs",
    "delivery_note" to "BL",
    "purchase_order" to "BC",
    "proforma" to "Proformas",
    "goods_receipt" to "Réceptions",
)

// Filtres de statut (clé serveur → libellé), la clé vide signifie « tous ».
internal val STATUS_FILTERS = listOf(
    "" to "Tous",
    "draft" to "Brouillon",
    "validated" to "Validé",
    "sent" to "Envoyé",
    "accepted" to "Accepté",
    "declined" to "Refusé",
    "paid" to "Payé",
    "partial" to "Partiel",
    "overdue" to "En retard",
    "cancelled" to "Annulé",
)

/**
 * The foundation opt-in covers stickyHeader and combinedClickable, and the Material 3 opt-in
 * covers PullToRefreshBox, all used below.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun DocumentsScreen(nav: NavController) {
    // The store supplies the session, the permission and capability checks, and the text shown for
    // errors.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes and null when there is none; load then returns before
    // touching any flag, so the initial spinner stays up.
    val repo = remember(store.session) { store.session?.let { DocumentRepository(it) } }

    // Holds every page loaded so far; uuid is the identity used for de-duplication, selection,
    // lazy keys and navigation routes.
    var items by remember { mutableStateOf<List<DocItem>>(emptyList()) }
    // Recherche serveur, appliquée avec un délai (debounce) pour ne pas rafraîchir
    // la liste à chaque frappe.
    var query by remember { mutableStateOf("") }
    // Filtres type et statut (vide = tous).
    var typeFilter by remember { mutableStateOf("") }
    var statusFilter by remember { mutableStateOf("") }
    // Starts true so the first frame shows the spinner; later non-append loads set it only while
    // items is empty, so refreshes keep the current rows visible.
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // Holds the coroutine started by "Charger plus", because it runs in the composition scope
    // rather than in an effect and would otherwise outlive a filter or search change.
    var moreJob by remember { mutableStateOf<Job?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // page and lastPage come from the response meta and fall back to the requested page; the "load
    // more" footer shows only while page < lastPage.
    var page by remember { mutableStateOf(1) }
    var lastPage by remember { mutableStateOf(1) }
    // Stays null when the server sends no total, which hides the "document(s)" footer.
    var total by remember { mutableStateOf<Int?>(null) }
    // totals, statusCounts and listCan are replaced only by non-append loads, so fetching a
    // further page keeps the values from the last full load.
    var totals by remember { mutableStateOf<DocTotals?>(null) }
    var statusCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Sens du document (vide = tous) et année.
    var direction by remember { mutableStateOf("") }
    // null means no year filter; the "Filtres actifs" chip resets it to null.
    var year by remember { mutableStateOf<Int?>(null) }
    // Contrôles de liste partagés (tri, facettes, filtres).
    val lc = rememberListControls(emptyArray())
    // Read once at first composition and used only to label the year chip "Cette année" when the
    // selected year matches.
    var thisYear = remember { LocalDate.now().year }
    // Droits effectifs renvoyés par le serveur : actions masquées quand le rôle
    // ne le permet pas.
    var listCan by remember { mutableStateOf<DocCan?>(null) }
    // Both checks must pass; when canBulk is false, the bulk buttons are hidden and rows get no
    // long-press handler, so nothing can be selected.
    val canBulk = store.hasCapabilityOrUnknown("documents.workflow") &&
        CanRule.resolve(listCan?.manage, store.can("documents.manage"))
    // Sélection pour actions groupées (valider / annuler / supprimer).
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Holds "validate", "cancel" or "delete" while the confirmation dialog is open; setting it
    // back to null closes the dialog.
    var bulkAction by remember { mutableStateOf<String?>(null) }
    // Disables the three bulk buttons while a bulk request and the reload after it are running.
    var bulkBusy by remember { mutableStateOf(false) }
    // Result summary of the last bulk action, rendered as a list item under the totals and cleared
    // when a new bulk action or group send starts.
    var bulkBanner by remember { mutableStateOf<String?>(null) }
    // A missing send flag, or a missing listCan, counts as allowed, so only an explicit false from
    // the server blocks group sending.
    val canGroupSend = canBulk && (listCan?.send ?: true)
    // Envoi groupé : feuille de progression.
    var groupSending by remember { mutableStateOf(false) }
    // Receives the group-send outcome message through groupSendOutcomeMessage.
    val snackbar = remember { SnackbarHostState() }
    // Null without a session; every bulk branch then throws through kotlin.error, and the catch
    // block shows that error instead of running a request.
    val extrasRepo = remember(store.session) { store.session?.let { DocumentExtrasRepository(it) } }
    // Gates the "+" action in DocHeader; the server flag and the local permission are combined by
    // CanRule.resolve.
    val creating = CanRule.resolve(listCan?.create, store.can("documents.create"))
    // Création depuis la liste : menu « + » et facture d'achat.
    var createMenu by remember { mutableStateOf(false) }
    // A non-null value opens DocumentCreateSheet with that initial type; dismissing or creating
    // resets it to null.
    var createType by remember { mutableStateOf<String?>(null) }
    // Opens BuyingInvoiceCreateSheet, which is separate from the sales document sheet.
    var showCreateBuying by remember { mutableStateOf(false) }

    // Ferme le menu « + » et ouvre la feuille de création du type choisi.
    fun create(docType: String) {
        createMenu = false
        createType = docType
    }

    // Charge la page `target` selon la recherche, les filtres et les réglages de liste.
    // `append` l'ajoute à la liste (sans doublons) ; sinon la liste est remplacée.
    suspend fun load(target: Int = 1, append: Boolean = false) {
        // Without a repository nothing is fetched and no loading flag is reset.
        val r = repo ?: return
        // An append sets only loadingMore so the footer shows a spinner; a replacing load shows
        // the full-screen spinner only when there is nothing on screen yet.
        if (append) loadingMore = true else loading = items.isEmpty()
        // Cleared before the request so a retry or reload first drops the previous error state.
        error = null
        try {
            // Empty filter keys and a blank query are sent as null, so the server applies no
            // restriction for them; for example typeFilter "" means all types.
            val res = r.list(
                type = typeFilter.takeIf { it.isNotEmpty() },
                status = statusFilter.takeIf { it.isNotEmpty() },
                q = query.takeIf { it.isNotBlank() },
                page = target,
                year = year,
                direction = direction.takeIf { it.isNotEmpty() },
                extra = lc.params(),
            )
            // A response without items is treated as an empty page.
            val fresh = res.items ?: emptyList()
            // An append keeps the first occurrence of each uuid; for example, items [A, B] plus
            // page [B, C] gives [A, B, C], which keeps the lazy keys unique when rows shift
            // between pages.
            items = if (append) {
                (items + fresh).distinctBy { it.uuid }
            } else {
                fresh
            }
            // Uses the server's view of the page so "Charger plus" asks for the page after the one
            // actually returned.
            page = res.meta?.currentPage ?: target
            lastPage = res.meta?.lastPage ?: target
            total = res.meta?.total
            // Aggregates, rights and list-control data (facets, sort options, summary) are taken
            // only from a full reload, never from an appended page.
            if (!append) {
                totals = res.totals
                statusCounts = res.statusCounts ?: emptyMap()
                listCan = res.can
                // Feeds the facets, sort options, meta and summary of the response back into the
                // shared list controls.
                lc.absorb(res.facets, res.sortOptions, res.meta, res.summary)
            }
        } catch (e: CancellationException) {
            // A load replaced by a newer one (filters changed) is not a failure.
            throw e
        } catch (e: Exception) {
            // Any non-cancellation failure becomes error text, and the when below then shows the
            // error state in place of the list.
            error = store.errorText(e)
        }
        // Runs after both success and failure; a rethrown cancellation skips it, leaving the flags
        // to the load that replaced it.
        loading = false
        loadingMore = false
    }

    // Rechargement déclenché par les filtres et les réglages de liste, séparé de la
    // saisie de recherche (debouncée ci-dessous).
    LaunchedEffect(repo, typeFilter, statusFilter, direction, year, lc.query) {
        // Restarting this effect already cancels its own previous load; the append job runs in the
        // composition scope and has to be cancelled by hand so it cannot merge an old page into
        // the new list.
        moreJob?.cancel()
        load()
    }
    // Recherche en direct : rechargement debouncé.
    LaunchedEffect(query) {
        moreJob?.cancel()
        // Without a repository there is nothing to load, so the delay is skipped.
        if (repo == null) return@LaunchedEffect
        // Each keystroke changes query, which restarts this effect and cancels the pending delay;
        // the search only runs once typing has paused for 350 ms.
        delay(350)
        load()
    }

    KrmScaffold(
        snackbarHostState = snackbar,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The search field writes query directly, and the debounced effect above turns that
            // into a reload.
            DocHeader(
                query = query,
                onQueryChange = { query = it },
                canCreate = creating,
                onCreate = { createMenu = true },
            )
            // Menu « + » : document de vente ou facture d'achat.
            Box(Modifier.align(Alignment.End)) {
                // Opened by the header's "+" button; picking an entry closes it before showing the
                // matching sheet.
                DropdownMenu(expanded = createMenu, onDismissRequest = { createMenu = false }) {
                    // Sales documents open the create sheet with "quote" as the initial type.
                    DropdownMenuItem(text = { Text("Document de vente") }, onClick = { create("quote") })
                    // The purchase invoice has its own sheet, so this entry sets showCreateBuying
                    // instead of createType.
                    DropdownMenuItem(text = { Text("Facture d'achat") }, onClick = { createMenu = false; showCreateBuying = true })
                }
            }
            // The group bar is hidden, but direction stays bound here; changing it restarts the
            // filter effect and reloads page 1.
            KrmHubControls(
                controls = lc,
                facetScope = "documents",
                group = direction,
                groupOptions = DIRECTION_FILTERS,
                onGroupChange = { direction = it },
                hideGroupBar = true,
            )
            // count is the size of the selection, which can include ids that are no longer in the
            // loaded list.
            KrmSelectionToolbar(
                count = selected.size,
                actionsEnabled = canBulk,
            ) {
                // Each button only records the action; the confirmation dialog further down runs
                // the request.
                if (canBulk) {
                    OutlinedButton(
                        onClick = { bulkAction = "validate" },
                        enabled = !bulkBusy,
                        shape = RoundedCornerShape(9.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("Valider", color = krmPrimary, style = KrmTheme.captionFont) }
                    OutlinedButton(
                        onClick = { bulkAction = "cancel" },
                        enabled = !bulkBusy,
                        shape = RoundedCornerShape(9.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("Annuler", color = KrmTheme.Gray.g900, style = KrmTheme.captionFont) }
                    OutlinedButton(
                        onClick = { bulkAction = "delete" },
                        enabled = !bulkBusy,
                        shape = RoundedCornerShape(9.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("Supprimer", color = KrmTheme.danger, style = KrmTheme.captionFont) }
                }
                // Documents sélectionnés présents dans la liste, utilisables par l'envoi de groupe.
                val sendableDraftsCount = if (canGroupSend) {
                    // Counts only selected ids still present in items, so ids dropped by a reload
                    // do not inflate the "Envoyer" label.
                    items.count { it.uuid in selected }
                } else {
                    0
                }
                // The send button appears only when group sending is allowed and at least one
                // selected row is loaded.
                if (sendableDraftsCount > 0) {
                    OutlinedButton(
                        onClick = { groupSending = true },
                        shape = RoundedCornerShape(9.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("Envoyer $sendableDraftsCount", color = krmPrimary, style = KrmTheme.captionFont) }
                }
                // "Tout" toggles the whole loaded list: with 20 rows and 3 selected, a tap selects
                // all 20, and a second tap clears the selection.
                Text(
                    "Tout",
                    modifier = Modifier.clickable {
                        // Compares sizes only, so a selection of the same size as the list counts
                        // as "all" and the tap clears it.
                        selected =
                            if (selected.size == items.size) setOf() else items.map { it.uuid }.toSet()
                    }.padding(4.dp),
                    color = krmPrimary,
                    style = KrmTheme.captionFont,
                )
            }
            when {
                // Order matters: the spinner wins over an error, and an error wins over the list,
                // so a failed refresh hides the rows already loaded until a retry succeeds.
                loading -> KrmLoading()
                // Retry runs a full reload of page 1 with the current filters.
                error != null -> KrmErrorState(error!!) { scope.launch { load() } }
                // Shown only after a successful load that returned no rows.
                items.isEmpty() -> KrmEmptyState("Aucun document", "Le feed documents.index est vide.")
                else -> PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // refreshing wraps the load call; because items is not empty, load leaves
                    // loading false, so the pull indicator rather than the full-screen spinner
                    // shows progress.
                    LazyColumn(Modifier.fillMaxSize()) {
                        // The totals strip and the bulk banner come first as plain items and
                        // scroll away with the list.
                        totals?.let { item { DocTotalsStrip(it) } }
                        bulkBanner?.let { item { Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { BannerItem(it) } } }
                        // The active-filters row appears when a year is set or the list controls
                        // hold an advanced query.
                        if (year != null || lc.advQuery.isNotEmpty()) {
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp)
                                        .padding(bottom = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Text(
                                        "Filtres actifs",
                                        color = KrmTheme.Gray.g500,
                                        style = KrmTheme.font(11.5, FontWeight.Medium),
                                    )
                                    Spacer(Modifier.weight(1f))
                                    // Tapping the chip clears both the year and all list-control
                                    // settings through lc.reset(), which restarts the filter
                                    // effect.
                                    Row(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(20.dp))
                                            .background(krmPrimary.copy(alpha = 0.1f))
                                            .clickable { year = null; lc.reset() }
                                            .padding(start = 10.dp, end = 6.dp, top = 3.dp, bottom = 3.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        // Copied into a local because a delegated var cannot be
                                        // smart-cast to non-null.
                                        val y = year
                                        if (y != null) {
                                            Text(
                                                if (y == thisYear) "Cette année" else "$y",
                                                color = krmPrimary,
                                                style = KrmTheme.font(11.5, FontWeight.Medium),
                                            )
                                        }
                                        if (lc.advQuery.isNotEmpty()) {
                                            Text(
                                                "Avancé",
                                                color = krmPrimary,
                                                style = KrmTheme.font(11.5, FontWeight.Medium),
                                            )
                                        }
                                        Icon(
                                            Icons.Filled.Close,
                                            null,
                                            modifier = Modifier.size(14.dp),
                                            tint = krmPrimary,
                                        )
                                    }
                                }
                            }
                        }
                        // One chip per active facet; tapping a chip calls lc.toggle on its field
                        // and value, which removes that facet and triggers a reload through
                        // lc.query.
                        if (lc.activeFacets.isNotEmpty()) {
                            item {
                                LazyRow(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                    contentPadding = PaddingValues(horizontal = 16.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The chip key is the field and value strings joined together.
                                    items(lc.activeFacets, key = { it.first + it.second }) { (field, value) ->
                                        AssistChip(
                                            onClick = { lc.toggle(field, value) },
                                            label = {
                                                Text(
                                                    "$field : $value",
                                                    maxLines = 1,
                                                    style = KrmTheme.font(11.5, FontWeight.Medium),
                                                )
                                            },
                                            trailingIcon = {
                                                Icon(
                                                    Icons.Filled.Close,
                                                    contentDescription = "Retirer",
                                                    modifier = Modifier.size(14.dp),
                                                )
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        // groupBy keeps the order in which each displayTypeLabel first appears, so
                        // groups follow the server's row order, and each ListGroup carries its
                        // label, size and rows.
                        val groups = items.groupBy { it.displayTypeLabel }.map { (k, v) -> ListGroup(k, v.size, v) }
                        // In GROUP view, each type label gets a sticky header followed by its
                        // rows; any other view renders the flat list.
                        if (lc.listView == ListView.GROUP && groups != null) {
                            for (g in groups) {
                                // The header key is the group label, and rows are keyed by uuid,
                                // which groupBy keeps unique across groups.
                                stickyHeader(key = g.key) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .background(KrmTheme.Gray.g50)
                                            .padding(horizontal = 16.dp, vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        // Left side shows the type label, and the count after the
                                        // spacer is the number of loaded rows in the group, not a
                                        // server total.
                                        Text(
                                            g.key,
                                            color = KrmTheme.Gray.g500,
                                            style = KrmTheme.font(11.5, FontWeight.Bold),
                                        )
                                        Spacer(Modifier.weight(1f))
                                        Text(
                                            "${g.count}",
                                            color = KrmTheme.Gray.g400,
                                            style = KrmTheme.font(11.5, FontWeight.Bold),
                                        )
                                    }
                                }
                                // A tap opens the route documents/{uuid}; a long press toggles
                                // that uuid in the selection.
                                items(g.items, key = { it.uuid }) { doc ->
                                    DocumentRow(
                                        doc,
                                        selected = doc.uuid in selected,
                                        onLongClick = if (canBulk) {
                                            {
                                                // Adds the uuid when absent and removes it when
                                                // present, so the same gesture both starts and
                                                // undoes a selection.
                                                selected = if (doc.uuid in selected) {
                                                    selected - doc.uuid
                                                } else {
                                                    selected + doc.uuid
                                                }
                                            }
                                        } else {
                                            // Without bulk rights, long press has no handler and
                                            // the row only responds to taps.
                                            null
                                        },
                                    ) { nav.navigate("documents/${doc.uuid}") }
                                }
                            }
                        } else {
                            // The flat view uses the same row behaviour as the grouped view, in
                            // server order.
                            items(items, key = { it.uuid }) { doc ->
                                DocumentRow(
                                    doc,
                                    selected = doc.uuid in selected,
                                    onLongClick = if (canBulk) {
                                        {
                                            selected = if (doc.uuid in selected) {
                                                selected - doc.uuid
                                            } else {
                                                selected + doc.uuid
                                            }
                                        }
                                    } else {
                                        null
                                    },
                                ) { nav.navigate("documents/${doc.uuid}") }
                            }
                        }
                        // The button loads page + 1 in append mode and stores its job in moreJob
                        // so a filter or search change can cancel it.
                        if (page < lastPage) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(KrmTheme.spacing)) {
                                    // While the next page loads, the button is replaced by a
                                    // spinner, which prevents a second request for the same page.
                                    if (loadingMore) KrmLoading()
                                    else KrmSecondaryButton(text = "Charger plus (page ${page + 1}/$lastPage)", onClick = { moreJob = scope.launch { load(page + 1, append = true) } })
                                }
                            }
                        }
                        // Shows the server's total, which can exceed the number of rows loaded so
                        // far.
                        if (total != null) {
                            item {
                                Box(
                                    Modifier.fillMaxWidth().padding(12.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("$total document(s)", color = KrmTheme.Gray.g500, style = KrmTheme.captionFont)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Any value other than "validate" or "cancel" is labelled and handled as delete.
    bulkAction?.let { action ->
        val actionLabel = when (action) {
            "validate" -> "Valider"
            "cancel" -> "Annuler"
            else -> "Supprimer"
        }
        // Dismissing the dialog only clears bulkAction; the selection is kept.
        AlertDialog(
            onDismissRequest = { bulkAction = null },
            title = { Text("$actionLabel ${selected.size} document(s) ?", style = KrmTheme.headingFont) },
            text = {
                Text(
                    when (action) {
                        "validate" -> "Seuls les brouillons sont validés (numérotation, PDF)."

                        "delete" -> "Seuls les brouillons sont supprimés, définitivement."

                        else -> "Les documents sélectionnés passent « Annulé »."
                    },
                    style = KrmTheme.bodyFont,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Clears the previous banner and error before the request so the outcome
                        // of this action is the only one shown.
                        bulkBusy = true
                        bulkBanner = null
                        error = null
                        try {
                            // A snapshot of the selection, so later changes to selected do not
                            // affect this request.
                            val ids = selected.toList()
                            var updated = 0
                            var skipped = 0
                            when (action) {
                                "validate" -> {
                                    // The server reports how many documents it changed; the rest
                                    // count as skipped, for example 5 ids with done = 3 gives 2
                                    // skipped, and a missing done counts all 5 as skipped.
                                    val r = extrasRepo?.bulk("validate", ids) ?: kotlin.error("missing")
                                    updated = r.done ?: 0
                                    skipped = ids.size - updated
                                }
                                "cancel" -> {
                                    // Same counting as validate: ids.size minus the number the
                                    // server reports as done.
                                    val r = extrasRepo?.bulk("cancel", ids) ?: kotlin.error("missing")
                                    updated = r.done ?: 0
                                    skipped = ids.size - updated
                                }
                                else -> {
                                    // Le lot ne supprime que les brouillons ; les autres sont « ignorés ».
                                    val statusById = items.associate { it.uuid to it.status }
                                    // Draft status is read from the loaded rows, so selected ids
                                    // no longer in items have no status and are skipped without
                                    // being sent.
                                    val drafts = ids.filter { statusById[it] == "draft" }
                                    skipped = ids.size - drafts.size
                                    val done = extrasRepo?.bulk("delete", drafts) ?: kotlin.error("missing")
                                    updated = done.done ?: 0
                                    // Skipped combines both filters: with 6 selected, 4 of them
                                    // drafts and 3 deleted by the server, skipped is 2 + 1 = 3.
                                    skipped += drafts.size - updated
                                }
                            }
                            // The selection is cleared only after a successful request; on failure
                            // it stays so the user can retry.
                            selected = setOf()
                            // With 3 updated and 2 skipped, the banner reads "3 document(s)
                            // traité(s) · 2 ignoré(s)"; with none skipped, the second part is left
                            // out.
                            bulkBanner = if (skipped > 0) {
                                "$updated document(s) traité(s) · $skipped ignoré(s)"
                            } else {
                                "$updated document(s) traité(s)"
                            }
                            // The reload reports its own errors through error, so a failed reload
                            // does not reach the catch below.
                            load()
                        } catch (e: Exception) {
                            // Failures, including the missing extras repository, show the error
                            // state in place of the list.
                            error = store.errorText(e)
                        }
                        // Runs on both paths, so the buttons are enabled again and the dialog
                        // closes even after an error.
                        bulkBusy = false
                        bulkAction = null
                    }
                }) { Text(actionLabel, color = krmPrimary, style = KrmTheme.labelFont) }
            },
            dismissButton = {
                TextButton(onClick = { bulkAction = null }) {
                    Text("Non", color = KrmTheme.Gray.g900, style = KrmTheme.labelFont)
                }
            },
        )
    }

    // The sheet disappears if a reload turns group sending off. Ids are passed in list order, then
    // selected ids that are not loaded: list [C, A, B] with selection {A, X, C} gives [C, A, X].
    if (groupSending && canGroupSend) {
        // Sélection dans l'ordre d'affichage de la liste, puis les identifiants absents de la liste.
        val draftIds = items
            .filter { it.uuid in selected }
            .map { it.uuid }
            .let { inListOrder -> inListOrder + selected.filter { it !in inListOrder } }
        // After sending, the reload and the snackbar message run in separate coroutines, so
        // neither waits for the other.
        DocumentGroupSendSheet(
            uuids = draftIds,
            onDismiss = { groupSending = false },
            onSent = { outcome ->
                // Sélection effacée une fois l'envoi terminé, puis rechargement et résumé.
                groupSending = false
                selected = setOf()
                bulkBanner = null
                scope.launch { load() }
                scope.launch { groupSendOutcomeMessage(snackbar, outcome) }
            },
        )
    }

    // Création depuis la liste, puis ouverture de la fiche créée.
    createType?.let { docType ->
        DocumentCreateSheet(
            initialType = docType,
            onDismiss = { createType = null },
            onCreated = { doc ->
                createType = null
                nav.navigate("documents/${doc.uuid}")
            },
        )
    }

    // After a purchase invoice is created, the sheet closes and the app opens that document's
    // detail route, as it does for sales documents.
    if (showCreateBuying) {
        BuyingInvoiceCreateSheet(
            onDismiss = { showCreateBuying = false },
            onCreated = { doc ->
                showCreateBuying = false
                nav.navigate("documents/${doc.uuid}")
            },
        )
    }
}

// Résumé : nombre, total TTC, encours.
@Composable private fun DocTotalsStrip(t: DocTotals) {
    // Three equal-width tiles: the count, the total including tax and the amount outstanding.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A missing count shows as 0, a missing amount is formatted as 0.0, and "—" appears only
        // when docFmtMoney returns null.
        val entries = listOf(
            "Nombre" to "${t.count ?: 0}",
            "Total TTC" to (docFmtMoney(t.totalTtc ?: 0.0, null) ?: "—"),
            "Encours" to (docFmtMoney(t.amountDue ?: 0.0, null) ?: "—"),
        )
        // Répartition égale, montant tronqué sur une ligne.
        for ((label, value) in entries) {
            // Only the outstanding tile is highlighted, and only above half a cent: amountDue
            // 0.004 keeps the normal colour, while 0.01 switches to the warning colour.
            val accent = label == "Encours" && ((t.amountDue ?: 0.0) > 0.005)
            // weight(1f) on each tile splits the row into equal thirds whatever the length of the
            // amounts.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(KrmTheme.cardBackground)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Labels are upper-cased and kept on one line.
                Text(label.uppercase(), style = KrmTheme.font(10, FontWeight.SemiBold), color = KrmTheme.Gray.textMuted, maxLines = 1)
                Text(
                    value,
                    style = KrmTheme.font(13.5, FontWeight.Bold),
                    color = if (accent) KrmTheme.warning else KrmTheme.Gray.g900,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Long press active le mode sélection groupée.
@Composable
private fun DocumentRow(doc: DocItem, selected: Boolean = false, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    // The theme primary colour drives the selected background, the icon tile and the icon tint.
    val primary = krmPrimary
    // A selected row gets a tinted background; a null onLongClick leaves only the tap action
    // active.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) primary.copy(alpha = 0.1f) else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(9.dp)).background(primary.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Description, null, modifier = Modifier.size(18.dp), tint = primary)
        }
        // The centre column takes all remaining width, so the status badge and chevron keep their
        // size.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Numéro et type, puis titre/client ; montants et échéance sur une ligne de méta compacte.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // weight with fill = false lets a long number shrink and ellipsize while the type
                // label beside it stays fully visible.
                Text(doc.displayNumber, style = KrmTheme.font(15, FontWeight.SemiBold), color = KrmTheme.Gray.g900, modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    doc.displayTypeLabel,
                    style = KrmTheme.font(11),
                    color = KrmTheme.Gray.textMuted,
                    maxLines = 1,
                )
            }
            // Contexte : tiers + objet.
            val context = listOfNotNull(doc.customer?.takeIf { it.isNotBlank() }, doc.title?.takeIf { it.isNotBlank() }).joinToString(" · ")
            // Blank or null customer and title are dropped, so the line reads "customer · title",
            // just one of them, or is hidden when both are missing.
            if (context.isNotBlank()) {
                Text(
                    context,
                    style = KrmTheme.captionFont,
                    color = KrmTheme.Gray.g500,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Ligne de méta : montant TTC, reste dû, date.
            val docDue = KrmReceivable.rowDue(doc.type, doc.status, doc.amountDue)
            val dueLabel = docDue?.let { "reste ${docFmtMoney(it, doc.currency)}" }
            // Null parts are dropped before joining with " · ", so a row with only a date still
            // shows a meta line.
            val metaParts = listOfNotNull(
                docFmtMoney(doc.totalTtc, doc.currency),
                dueLabel,
                docFmtDate(doc.date),
            ).joinToString(" · ")
            // The meta line, with its calendar icon, is shown only when at least one part is
            // present.
            if (metaParts.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Filled.Event, null, modifier = Modifier.size(13.dp), tint = KrmTheme.Gray.g400)
                    Text(metaParts, style = KrmTheme.font(12), color = KrmTheme.Gray.g600, maxLines = 1)
                }
            }
            // The due line shows only when the due date formats to a value and the status is
            // neither paid nor cancelled; when docIsOverdue is true it reads "Échue le" in bold
            // danger colour, otherwise "Échéance" in grey.
            docFmtDate(doc.dueDate)
                ?.takeIf { doc.status !in setOf("paid", "cancelled") }
                ?.let { due ->
                    val overdue = docIsOverdue(doc.dueDate, doc.status, doc.amountDue)
                    Text(
                        if (overdue) "Échue le $due" else "Échéance $due",
                        style = KrmTheme.font(11.5, if (overdue) FontWeight.SemiBold else FontWeight.Normal),
                        color = if (overdue) KrmTheme.danger else KrmTheme.Gray.g500,
                        maxLines = 1,
                    )
                }
        }
        // La pastille porte le libellé d'état.
        DocStatusBadge(doc.statusColor, doc.status, doc.statusLabel)
        // The chevron marks the row as opening the document when tapped.
        Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
}
