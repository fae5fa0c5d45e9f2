/*
 * Shows one customer's record and, under it, a paged sub-list for each visible module tab, with
 * sheets to edit the customer, its addresses, contacts and notes, and a dialog that confirms
 * deletions. CustomerDetailScreen keeps all screen state in remembered MutableStates keyed on uuid
 * and passes them to the loaders and to the pull-to-refresh content. loadCustomer fills the
 * record, and fetchSubPage turns each module's response into a common SubPage of SubRows. loadSub
 * and refreshTabs then write that page into the sub-list state. A 403 on the record gets its own
 * message, while a 403 on a tab marks that tab forbidden so loadSub stops asking for it; every
 * write made from a sheet or the dialog ends by reloading the record.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.documents.DocumentCreateSheet
import com.renmefen.mobile.ui.documents.docFmtMoney
import com.renmefen.mobile.ui.shell.ModuleRegistry
import com.renmefen.mobile.ui.shell.popBack
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fiche client : en-tête, chiffres, coordonnées, Chorus, adresses, contacts, groupes, banque,
 * conditions commerciales, notes et onglets des modules (documents, affaires, appels d'offres,
 * tickets) ; modification, suppression (ou archivage) et feuilles d'édition des sous-fiches.
 */
@Composable
fun CustomerDetailScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no session the screen returns before composing anything. The repositories below are
    // remembered per session, so a new session builds new ones.
    val session = store.session ?: return
    val repo = remember(session) { CustomerRepository(session) }
    val reader = remember(session) { CustomerReadRepository(session) }
    val mgr = remember(session) { CustomerManageRepository(session) }
    // The set of visible module ids serves two purposes: it filters the tabs, and fetchSubPage
    // uses it to decide whether a row gets a route.
    val visibleIds = remember(store) { ModuleRegistry.visible(store).map { it.id }.toSet() }
    // Onglets des modules actifs : clé de sous-liste et libellé.
    val tabs = remember(visibleIds) {
        // Tab order is fixed. For example, if only "documents" and "tickets" are visible, tabs
        // holds those two in that order and "documents" becomes the default tab.
        listOf("documents" to "Documents", "affaires" to "Affaires", "appels_offres" to "Appels d'offres", "tickets" to "Tickets")
            .filter { it.first in visibleIds }
    }

    // Every state from here on is keyed on uuid, so opening another customer in the same
    // composition starts from fresh values.
    val detail = remember(uuid) { mutableStateOf<CustomerDetail?>(null) }
    val error = remember(uuid) { mutableStateOf<String?>(null) }
    val loading = remember(uuid) { mutableStateOf(true) }
    val refreshing = remember(uuid) { mutableStateOf(false) }
    // The tab is an empty string when no module tab is visible. loadSub then returns at once
    // because no tab key matches it.
    val tab = remember(uuid) { mutableStateOf(tabs.firstOrNull()?.first ?: "") }
    // Maps each tab key to the permission flags the server sent with that tab's last page.
    val tabCan = remember(uuid) { mutableStateOf<Map<String, Map<String, Boolean>>>(emptyMap()) }
    val forbiddenTabs = remember(uuid) { mutableStateOf<Set<String>>(emptySet()) }
    val subLoading = remember(uuid) { mutableStateOf(false) }
    val subError = remember(uuid) { mutableStateOf<String?>(null) }
    // Holds the number of the last page loaded. An append asks for this value plus one.
    val subPage = remember(uuid) { mutableStateOf(1) }
    val subQuery = remember(uuid) { mutableStateOf("") }
    val subStatus = remember(uuid) { mutableStateOf("") }
    val subRows = remember(uuid) { mutableStateOf<List<SubRow>>(emptyList()) }
    val subStatuses = remember(uuid) { mutableStateOf<List<SubFacet>>(emptyList()) }
    val subHasMore = remember(uuid) { mutableStateOf(false) }
    val subTotal = remember(uuid) { mutableStateOf<Int?>(null) }
    val subSummary = remember(uuid) { mutableStateOf<String?>(null) }
    val creatingDoc = remember(uuid) { mutableStateOf(false) }
    val emailing = remember(uuid) { mutableStateOf(false) }
    val editing = remember(uuid) { mutableStateOf(false) }
    // Each sheet state is a pair: the first value says whether the sheet is open, and the second
    // is the record being edited, or null for a new one.
    val addressEdit = remember(uuid) { mutableStateOf(false to (null as CustomerAddress?)) }
    val contactEdit = remember(uuid) { mutableStateOf(false to (null as CustomerContact?)) }
    val noteEdit = remember(uuid) { mutableStateOf(false to (null as CustomerNote?)) }
    // Holds the confirmation question and the write to run with the manage repository once
    // confirmed. Null means no dialog is shown.
    val pendingDelete = remember(uuid) { mutableStateOf<Pair<String, suspend (CustomerManageRepository) -> Unit>?>(null) }

    // Changer d'onglet, de recherche ou de statut recharge la première page de la sous-liste.
    LaunchedEffect(tab.value, subQuery.value, subStatus.value) {
        // Only a non-empty search waits for the debounce. Because the effect restarts on every key
        // change, a keystroke during the delay cancels the pending run, so only the last query is
        // fetched; clearing the search reloads at once.
        if (subQuery.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        // reset = true replaces the rows and brings the sub-list back to page 1.
        loadSub(tabs, store, tab, subLoading, subError, subPage, repo, uuid, subQuery, subStatus, visibleIds, subRows,
            subStatuses, subHasMore, subTotal, subSummary, tabCan, forbiddenTabs, reset = true)
    }
    // Loads the record once per uuid, independently of the sub-list effect above.
    LaunchedEffect(uuid) {
        loadCustomer(repo, uuid, store, { error.value = it }, { detail.value = it }, { loading.value = it })
    }
    val d = detail.value
    val can = d?.can.orEmpty()
    // A per-record flag from the server takes precedence over the global permission, and both
    // buttons also need the customers.write capability. For example, can["update"] = false hides
    // the edit button even when store.can("customers.update") is true.
    val canEdit = d != null && (can["update"] ?: store.can("customers.update")) && store.hasCapability("customers.write")
    val canDelete = d != null && (can["delete"] ?: store.can("customers.delete")) && store.hasCapability("customers.write")
    // The delete button's label and its confirmation question both come from this wording, chosen
    // by whether the store has CustomerDeleteWording's capability.
    val wording = CustomerDeleteWording.of(store.hasCapability(CustomerDeleteWording.CAPABILITY))
    KrmScaffold(
        title = d?.name ?: "Client",
        onBack = { nav.popBack() },
        actions = {
            if (canEdit) IconButton(onClick = { editing.value = true }) { Icon(Icons.Filled.Edit, contentDescription = "Modifier") }
            if (canDelete) IconButton(onClick = {
                pendingDelete.value = wording.confirm to { m -> m.delete(uuid); nav.popBack() }
            }) { Icon(Icons.Filled.Delete, contentDescription = wording.action) }
        },
    ) { padding ->
        if (d == null) {
            // Until a record arrives, the screen shows a spinner while loading, otherwise the
            // error banner; if there is no error it shows nothing.
            if (loading.value) KrmLoading(Modifier.padding(padding))
            else error.value?.let { KrmErrorBanner(it, Modifier.padding(padding).padding(KrmTheme.spacing)) }
        } else {
            // The content is built as a function of the scaffold padding and called with it.
            // Creating a document is offered only when the documents module is present and
            // documents.create is granted.
            CustomerDetailPullToRefreshContent(
                scope, repo, detail, uuid, store, tab, visibleIds, tabCan, forbiddenTabs, tabs, refreshing, error,
                loading, subLoading, subError, subPage, subQuery, subStatus, subRows, subStatuses, subHasMore, subTotal,
                subSummary, d, krmPrimary, context, store.hasModule("documents") && store.can("documents.create"),
                reader, mgr, nav, creatingDoc, emailing, addressEdit, pendingDelete, contactEdit, noteEdit,
            )(padding)
        }
    }

    // Recharge la fiche après une écriture dans une feuille.
    val reload: () -> Unit = { scope.launch { reloadCustomerDetail(repo, uuid, store, { error.value = it }, { detail.value = it }, { loading.value = it }) } }
    // A saved edit replaces the record with the returned customer directly, without a reload.
    if (editing.value && d != null) {
        CustomerEditSheet(customer = d, onDismiss = { editing.value = false }, onSaved = { saved ->
            editing.value = false; detail.value = saved
        })
    }
    // The e-mail sheet only closes on send; it does not reload the record.
    if (emailing.value) CustomerEmailSheet(uuid, onDismiss = { emailing.value = false }, onSent = { emailing.value = false })
    if (creatingDoc.value) {
        // A created document closes the sheet and opens that document's route.
        DocumentCreateSheet(presetCustomerUuid = uuid, onDismiss = { creatingDoc.value = false }, onCreated = { doc ->
            creatingDoc.value = false; nav.navigate("documents/${doc.uuid}")
        })
    }
    // The same record sheet handles both adding and editing an address; a null record gives the
    // "new" title and empty initial values.
    if (addressEdit.value.first) {
        val a = addressEdit.value.second
        CustomerRecordSheet(
            title = if (a == null) "Nouvelle adresse" else "Modifier l'adresse",
            fields = listOf("custom_label" to "Libellé", "address_line1" to "Adresse", "address_line2" to "Complément",
                "postal_code" to "Code postal", "city" to "Ville", "country" to "Pays", "instructions" to "Instructions"),
            initial = mapOf("custom_label" to a?.customLabel, "address_line1" to a?.addressLine1, "address_line2" to a?.addressLine2,
                "postal_code" to a?.postalCode, "city" to a?.city, "country" to a?.country, "instructions" to a?.instructions),
            onDismiss = { addressEdit.value = false to null },
        ) { fields, busy, err ->
            saveCustomerAddress(mgr, uuid, a, fields, { addressEdit.value = false to null; reload() }, store, busy, err)
        }
    }
    // Contact initial values come from CustomerContactForm. Only String values are kept, so a
    // non-string value becomes null.
    if (contactEdit.value.first) {
        val c = contactEdit.value.second
        CustomerRecordSheet(
            title = if (c == null) "Nouveau contact" else "Modifier le contact",
            fields = listOf("first_name" to "Prénom *", "last_name" to "Nom *", "job_title" to "Fonction", "email" to "E-mail",
                "phone" to "Téléphone", "mobile" to "Mobile"),
            initial = (c?.let { CustomerContactForm.valuesOf(it) } ?: emptyMap()).mapValues { it.value as? String },
            onDismiss = { contactEdit.value = false to null },
        ) { fields, busy, err ->
            val issues = CustomerContactForm.issues(null, fields)
            // Contact fields are checked locally before any write. The first issue is shown and
            // the sheet stays open.
            if (issues.isNotEmpty()) { err.value = issues.values.first(); return@CustomerRecordSheet }
            saveCustomerContact(mgr, uuid, c, fields, { contactEdit.value = false to null; reload() }, fields, store, busy, err,
                mutableStateOf(com.renmefen.mobile.ui.forms.FormFieldErrors()))
        }
    }
    // Notes use the same sheet, with only a title field and a content field.
    if (noteEdit.value.first) {
        val n = noteEdit.value.second
        CustomerRecordSheet(
            title = if (n == null) "Nouvelle note" else "Modifier la note",
            fields = listOf("title" to "Titre", "content" to "Note"),
            initial = mapOf("title" to n?.title, "content" to n?.content),
            onDismiss = { noteEdit.value = false to null },
        ) { fields, busy, err ->
            saveCustomerNote(mgr, uuid, n, fields, { noteEdit.value = false to null; reload() }, store, busy, err)
        }
    }
    // The dialog clears pendingDelete before launching the write, so it closes at once.
    pendingDelete.value?.let { (question, action) ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            text = { Text(question) },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    scope.launch {
                        // A successful write reloads the record. A failure is turned into text by
                        // customerWriteError, which gives a dedicated message for a 403.
                        try { action(mgr); reload() } catch (e: Exception) { error.value = customerWriteError(store, e) }
                    }
                }) { Text("Confirmer") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("Annuler") } },
        )
    }
}

/** Charge la fiche client ; un 403 reçoit un message dédié. */
internal suspend fun loadCustomer(
    repository: CustomerRepository,
    uuid: String,
    store: AuthStore,
    error: (String?) -> Unit,
    detail: (CustomerDetail?) -> Unit,
    loading: (Boolean) -> Unit,
) {
    // Clears any earlier error before fetching. loading(false) at the end runs on both success and
    // failure, because the catch does not rethrow.
    loading(true); error(null)
    try {
        // detail is only set on success, so a previously loaded record stays in place when a
        // reload fails.
        detail(repository.show(uuid))
    } catch (e: Exception) {
        error(if (e is ApiException && e.status == 403) "Votre compte n'a pas le droit de consulter ce client." else store.errorText(e))
    }
    loading(false)
}

/** Recharge la fiche puis la première page de l'onglet courant. */
internal suspend fun refreshTabs(
    repository: CustomerRepository,
    uuid: String,
    store: AuthStore,
    error: (String?) -> Unit,
    detail: (CustomerDetail?) -> Unit,
    loading: (Boolean) -> Unit,
    tabs: List<Pair<String, String>>,
    currentTab: String,
    setSubLoading: (Boolean) -> Unit,
    setSubError: (String?) -> Unit,
    resetPage: () -> Unit,
    currentQuery: String,
    currentStatus: String,
    visibleIds: Set<String>,
    setRows: (List<SubRow>) -> Unit,
    setStatuses: (List<SubFacet>) -> Unit,
    setHasMore: (Boolean) -> Unit,
    setTotal: (Int?) -> Unit,
    setSummary: (String?) -> Unit,
    setTabCanFlags: (Map<String, Map<String, Boolean>>) -> Unit,
    setForbidden: (Set<String>) -> Unit,
) {
    // The record is reloaded first. The sub-list part is skipped when the current tab is not one
    // of the shown tabs.
    loadCustomer(repository, uuid, store, error, detail, loading)
    if (tabs.none { it.first == currentTab }) return
    // The page counter is reset before fetching, so a later append continues from page 1.
    resetPage()
    setSubLoading(true); setSubError(null)
    try {
        // Always fetches page 1 with the current query and status.
        val p = fetchSubPage(repository, uuid, currentTab, currentQuery, currentStatus, 1, visibleIds)
        setRows(p.rows); setStatuses(p.statuses); setHasMore(p.hasMore); setTotal(p.total); setSummary(p.summary)
        // Unlike loadSub, which merges, this replaces the flag map with a single entry for the
        // current tab.
        p.can?.let { c -> setTabCanFlags(mapOf(currentTab to c)) }
    } catch (e: Exception) {
        // Un onglet refusé (403) est retiré ; les autres erreurs s'affichent sous les onglets.
        if (e is ApiException && e.status == 403) setForbidden(setOf(currentTab)) else setSubError(store.errorText(e))
        // Rows are emptied on any error, so stale rows from before the refresh are not shown.
        setRows(emptyList())
    }
    // Runs after both success and failure.
    setSubLoading(false)
}

/**
 * Une page d'un sous-onglet, normalisée en [SubPage]. La route d'une ligne n'est donnée que si le
 * module cible est visible.
 */
internal suspend fun fetchSubPage(
    repository: CustomerRepository,
    uuid: String,
    tab: String,
    q: String,
    status: String,
    page: Int,
    visibleIds: Set<String>,
): SubPage {
    // A blank search is sent as null rather than as spaces.
    val query = q.takeIf { it.isNotBlank() }
    // Builds a route such as "documents/abc" only when that module is visible; otherwise the row
    // gets no route.
    fun route(module: String, id: String) = if (module in visibleIds) "$module/$id" else null
    // Any key other than the first three falls through to tickets. Documents take their title from
    // number, then title, then "Document", and count as open while their amount due is above 0.
    // Tickets use their numeric id as key and count as open unless resolved or closed. Every tab
    // joins two detail values with " · " and gets null when both are missing. Only documents build
    // a summary, for example "3 document(s) · reste dû …".
    return when (tab) {
        "documents" -> repository.documents(uuid, query, status, page).let { r ->
            SubPage(
                rows = r.items.orEmpty().map { d ->
                    SubRow(d.uuid, d.number ?: d.title ?: "Document", listOfNotNull(d.typeLabel, d.date).joinToString(" · ").ifBlank { null },
                        docFmtMoney(d.total, null), docStatusKey(d.status), d.statusLabel ?: d.status, route("documents", d.uuid),
                        open = (d.due ?: 0.0) > 0.0)
                },
                hasMore = r.pagination?.hasMore ?: false, total = r.pagination?.total,
                statuses = r.facets?.statuses.orEmpty(),
                summary = r.summary?.let { s -> listOfNotNull(s.count?.let { "$it document(s)" }, s.totalDue?.let { "reste dû ${docFmtMoney(it, null)}" }).joinToString(" · ").ifBlank { null } },
                can = r.can,
            )
        }
        "affaires" -> repository.affaires(uuid, query, status, page).let { r ->
            SubPage(
                rows = r.items.orEmpty().map { a ->
                    SubRow(a.uuid, a.name ?: a.code ?: "Affaire", listOfNotNull(a.code, a.date).joinToString(" · ").ifBlank { null },
                        a.progress?.let { "$it %" }, a.status, a.statusLabel ?: a.status, route("affaires", a.uuid))
                },
                hasMore = r.pagination?.hasMore ?: false, total = r.pagination?.total,
                statuses = r.facets?.statuses.orEmpty(), summary = null, can = r.can,
            )
        }
        "appels_offres" -> repository.appelsOffres(uuid, query, status, page).let { r ->
            SubPage(
                rows = r.items.orEmpty().map { a ->
                    SubRow(a.uuid, a.name ?: a.aoReference ?: "Appel d'offres", listOfNotNull(a.code, a.date).joinToString(" · ").ifBlank { null },
                        null, a.status, a.statusLabel ?: a.status, route("appels_offres", a.uuid))
                },
                hasMore = r.pagination?.hasMore ?: false, total = r.pagination?.total,
                statuses = r.facets?.statuses.orEmpty(), summary = null, can = r.can,
            )
        }
        else -> repository.tickets(uuid, query, status, page).let { r ->
            SubPage(
                rows = r.items.orEmpty().map { t ->
                    SubRow(t.id.toString(), t.subject ?: t.number ?: "Ticket", listOfNotNull(t.number, t.date).joinToString(" · ").ifBlank { null },
                        null, ticketStatusKey(t.status), t.statusLabel ?: t.status, route("tickets", t.id.toString()),
                        open = t.status !in setOf("resolved", "closed"))
                },
                hasMore = r.pagination?.hasMore ?: false, total = r.pagination?.total,
                statuses = r.facets?.statuses.orEmpty(), summary = null, can = r.can,
            )
        }
    }
}

/**
 * Charge une page de l'onglet courant dans les états de la sous-liste : [reset] recharge la
 * première page, sinon la page suivante s'ajoute aux lignes. Un onglet refusé (403) est retiré.
 */
internal suspend fun loadSub(
    tabs: List<Pair<String, String>>,
    store: AuthStore,
    tab: MutableState<String>,
    subLoading: MutableState<Boolean>,
    subError: MutableState<String?>,
    subPage: MutableState<Int>,
    repository: CustomerRepository,
    uuid: String,
    subQuery: MutableState<String>,
    subStatus: MutableState<String>,
    visibleIds: Set<String>,
    subRows: MutableState<List<SubRow>>,
    subStatuses: MutableState<List<SubFacet>>,
    subHasMore: MutableState<Boolean>,
    subTotal: MutableState<Int?>,
    subSummary: MutableState<String?>,
    tabCan: MutableState<Map<String, Map<String, Boolean>>>,
    forbiddenTabs: MutableState<Set<String>>,
    reset: Boolean = false,
) {
    val current = tab.value
    // Nothing loads for a tab that is not shown or that is already marked forbidden.
    if (tabs.none { it.first == current } || current in forbiddenTabs.value) return
    // Picks the page to fetch. For example, with subPage = 2, a reset fetches 1 and an append
    // fetches 3.
    val target = if (reset) 1 else subPage.value + 1
    subLoading.value = true; subError.value = null
    try {
        val p = fetchSubPage(repository, uuid, current, subQuery.value, subStatus.value, target, visibleIds)
        // An append drops rows whose key is already present and keeps the first occurrence, so
        // rows that shift between pages are not shown twice.
        subRows.value = if (reset) p.rows else (subRows.value + p.rows).distinctBy { it.key }
        // The page counter only advances on success, so a failed append retries the same page.
        subPage.value = target
        subHasMore.value = p.hasMore; subTotal.value = p.total; subSummary.value = p.summary
        // On an append, a page that carries no statuses keeps the existing status filter list.
        if (p.statuses.isNotEmpty() || reset) subStatuses.value = p.statuses
        // Merges this tab's flags into the map and keeps the other tabs' entries.
        p.can?.let { c -> tabCan.value = tabCan.value + (current to c) }
    } catch (e: Exception) {
        // A 403 adds the tab to the forbidden set but leaves the current rows in place.
        if (e is ApiException && e.status == 403) forbiddenTabs.value = forbiddenTabs.value + current
        else subError.value = store.errorText(e)
    }
    // Runs after both success and failure.
    subLoading.value = false
}
