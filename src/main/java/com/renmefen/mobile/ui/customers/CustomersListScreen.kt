package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.CsvExport
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Options de tri de secours (l'API fournit ensuite les siennes via `sort_options`). */
internal val CUSTOMER_FALLBACK_SORTS = listOf(
    SortOptionDto("name", "Nom"),
    SortOptionDto("code", "Code"),
    SortOptionDto("created", "Création"),
)

/**
 * Liste des clients (entreprises, organismes publics & particuliers) : recherche, filtres, tri,
 * pagination (« Charger plus ») et export CSV.
 *  - un tap sur un client ouvre sa fiche ;
 *  - le bouton « + Nouveau client » n'est proposé que si l'API (`can.create`) et la capacité
 *    `customers.write` l'autorisent ; la création ouvre un sheet (`CustomerEditSheet`) et, après
 *    création, le client s'ouvre (`uuid` de la réponse) ou la liste se recharge.
 */
@Composable
fun CustomersListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val s = store.session
    val scope = rememberCoroutineScope()
    // The repo is rebuilt when the session changes. With no session it is null, and every load and
    // export returns immediately.
    val repo = remember(s) { s?.let { CustomerRepository(it) } }

    // The list starts empty so the first load shows the full loader rather than stale rows.
    val customers = remember { mutableStateOf<List<CustomerItem>>(emptyList()) }
    val controls = rememberListControls(emptyArray())
    val search = remember { mutableStateOf("") }
    // Droit de création servi par l'API : l'action « Nouveau client » n'est offerte
    // que si elle le permet.
    val canCreate = remember { mutableStateOf(false) }
    val showCreate = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf(1) }
    val hasMore = remember { mutableStateOf(false) }
    // Stays null until the server returns a total in `meta`.
    val total = remember { mutableStateOf<Int?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Export CSV : toutes les pages de la liste filtrée via `CsvExport.allPages`.
    val exporting = remember { mutableStateOf(false) }
    val ctx = LocalContext.current

    // (Re)charge la 1ʳᵉ page dès l'arrivée du repo et à chaque changement de recherche, de filtres
    // ou de tri (réinitialise la pagination) ; la saisie d'une recherche est débouncée.
    LaunchedEffect(repo, search.value, controls.query) {
        // LaunchedEffect restarts on every keystroke and cancels the pending delay, so only the
        // last input triggers a load. Clearing the search skips the delay and reloads at once.
        if (search.value.isNotEmpty()) delay(store.runtime.searchDebounce)
        loadCustomers(repo, controls, store, loadingMore, customers, loading, error, search, canCreate, page, hasMore, total)
    }

    KrmScaffold {
        CustomersListContent(
            controls = controls,
            fallbackSorts = CUSTOMER_FALLBACK_SORTS,
            search = search,
            loading = loading.value,
            error = error.value,
            customers = customers.value,
            total = total.value,
            refreshing = refreshing.value,
            loadingMore = loadingMore.value,
            hasMore = hasMore.value,
            canCreate = canCreate.value,
            page = page.value,
            exporting = exporting.value,
            onExport = {
                exportCustomers(repo, scope, exporting, ctx, store, error, controls, search)
            },
            onOpen = { id -> nav.navigate("customers/$id") },
            onCreate = { showCreate.value = true },
            onRetry = { scope.launch { loadCustomers(repo, controls, store, loadingMore, customers, loading, error, search, canCreate, page, hasMore, total) } },
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    refreshing.value = true
                    // `target = 1` without `append` replaces the list and re-absorbs facets and
                    // sort options. The list is not empty here, so only the refresh indicator
                    // shows.
                    loadCustomers(repo, controls, store, loadingMore, customers, loading, error, search, canCreate, page, hasMore, total, target = 1)
                    refreshing.value = false
                }
            },
            onLoadMore = { scope.launch { loadCustomers(repo, controls, store, loadingMore, customers, loading, error, search, canCreate, page, hasMore, total, target = page.value + 1, append = true) } },
        )
    }

    if (showCreate.value) {
        // After a save with no `uuid` in the response, the first page is reloaded so the new
        // client can appear.
        CustomerEditSheet(
            customer = null,
            onDismiss = { showCreate.value = false },
            onSaved = { created: CustomerDetail ->
                showCreate.value = false
                val uuid = created.uuid
                if (uuid != null) nav.navigate("customers/$uuid") // ouvre la fiche du client créé
                else scope.launch { loadCustomers(repo, controls, store, loadingMore, customers, loading, error, search, canCreate, page, hasMore, total, target = 1) }
            },
        )
    }
}

/**
 * Charge une page de la liste des clients et alimente les états de pagination. `target` = page
 * demandée ; `append` = ajoute à la suite (« Charger plus », sans doublon d'`uuid`) ; sinon
 * remplace la liste et absorbe les contrôles (`controls`).
 */
internal suspend fun loadCustomers(
    repo: CustomerRepository?,
    controls: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    customers: MutableState<List<CustomerItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    search: MutableState<String>,
    canCreate: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
    target: Int = 1,
    append: Boolean = false,
) {
    repo ?: return
    // Appending only shows the footer spinner. A full reload shows the main loader only when the
    // list is empty, so a refresh or filter change keeps the current rows visible.
    if (append) loadingMore.value = true else loading.value = customers.value.isEmpty()
    error.value = null
    try {
        // A blank or whitespace-only search is sent as no search, but it still goes through the
        // debounce above.
        val terms = search.value.takeIf { it.isNotBlank() }
        val params = controls.params()
        val res = repo.list(terms, page = target, extra = params)
        val items = res.items ?: emptyList()
        // A later page can repeat rows already shown if the server list shifted between calls.
        // `distinctBy` keeps the first occurrence of each `uuid`.
        customers.value = if (append) (customers.value + items).distinctBy { it.uuid } else items
        // Facettes, tri, méta et résumé ne sont absorbés que sur un chargement non cumulatif.
        if (!append) {
            controls.absorb(res.facets, res.sortOptions, res.meta, res.summary)
        }
        // Droit de création : capacité mobile `customers.write` ET flag backend `can.create`
        // (à défaut, droit `customers.create` du compte).
        canCreate.value = (store.hasCapability("customers.write")
            && (res.can?.get("create") ?: store.can("customers.create")))
        // Page courante servie par l'API, sinon la page demandée.
        val current = res.meta?.currentPage ?: target
        // The next « Charger plus » asks for `page.value + 1`, so the page echoed by the server
        // wins over the one requested.
        page.value = current
        // Without `meta`, no further page is assumed and « Charger plus » stops.
        hasMore.value = res.meta?.hasMore ?: false
        total.value = res.meta?.total
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A 403 gets a dedicated message. Every other failure goes through the store's generic
        // error text.
        error.value = if (e is ApiException && e.status == 403) {
            "Votre compte n'a pas le droit de consulter les clients."
        } else {
            store.errorText(e)
        }
    }
    // Both flags are cleared whatever kind of load ran, on success and on caught failure alike.
    loading.value = false
    loadingMore.value = false
}

/**
 * Export CSV de la liste filtrée : toutes les pages via `CsvExport.allPages`, une ligne par client,
 * partagé par `CsvExport.share` (feuille système). Erreurs affichées ; pas de fichier si le filtre
 * ne remonte rien.
 */
internal fun exportCustomers(
    repo: CustomerRepository?,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    ctx: Context,
    store: AuthStore,
    error: MutableState<String?>,
    controls: ListControls,
    search: MutableState<String>,
) {
    repo ?: return
    if (exporting.value) return // garde anti-clic en rafale
    scope.launch {
        exporting.value = true
        error.value = null
        try {
            // Each page is fetched with the current search and controls, matching the filtered
            // list on screen.
            val items = CsvExport.allPages { p ->
                repo.list(
                    search.value.takeIf { it.isNotBlank() },
                    page = p,
                    extra = controls.params(),
                ).let { (it.items ?: emptyList()) to (it.meta?.hasMore ?: false) }
            }
            // No file is shared for an empty result. The message goes into the screen's error
            // slot.
            if (items.isEmpty()) {
                error.value = "Aucun client à exporter avec ces filtres."
            } else {
                // Column order must match the order of values built per row below.
                val header = listOf(
                    "Code", "Nom", "Type", "Statut", "E-mail", "Téléphone", "Ville",
                    "Contacts", "Adresses",
                )
                val rows = items.map { c ->
                    listOf(
                        c.code,
                        c.name?.trim(),
                        customerTypeLabel(c.type) ?: c.type,
                        c.statusLabel ?: c.status,
                        c.email,
                        c.phone,
                        c.city,
                        c.contactsCount?.toString(),
                        c.addressesCount?.toString(),
                    )
                }
                CsvExport.share(ctx, "clients", CsvExport.build(header, rows.map { r -> r.map { it.orEmpty() } }))
            }
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        exporting.value = false
    }
}

/** Icône métier du type de client (entreprise / organisme public / particulier). */
fun customerTypeIcon(type: String?): ImageVector = when (type) {
    "individual" -> Icons.Filled.Person
    "public" -> Icons.Filled.AccountBalance
    else -> Icons.Filled.Business
}

/**
 * One client row: a type icon, the name with a sub-line, an optional status badge and a chevron.
 * The whole width is clickable.
 */
@Composable
fun CustomerRow(c: CustomerItem, onClick: () -> Unit) {
    val primary = krmPrimary
    val base = Modifier.fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(horizontal = KrmTheme.spacing, vertical = 10.dp)
    Row(modifier = base, verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(primary.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) { Icon(customerTypeIcon(c.type), null, tint = primary, modifier = Modifier.size(19.dp)) }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title falls back from the trimmed name to the code, then to « Client », so the
            // row is never blank.
            Text(c.name?.trim()?.takeIf { it.isNotBlank() } ?: (c.code ?: "Client"),
                color = KrmTheme.Gray.g900, style = KrmTheme.font(15, FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Sous-ligne : code · ville · téléphone (ou e-mail à défaut).
            val secondary = listOfNotNull(c.code, c.city, c.phone ?: c.email)
                .joinToString(" · ").takeIf { it.isNotBlank() }
            if (secondary != null) {
                Text(secondary, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The badge is shown only for a non-blank status. Its text falls back to the raw status
        // when there is no label.
        c.status?.takeIf { it.isNotBlank() }?.let {
            KrmBadge(it, c.statusLabel ?: it, domain = "customer_status", key = customerStatusKey(it))
        }
        Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.g300, modifier = Modifier.size(18.dp))
    }
}
