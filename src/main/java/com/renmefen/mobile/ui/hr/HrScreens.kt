package com.renmefen.mobile.ui.hr

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmAvatar
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmInfiniteList
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.ListQuery
import com.renmefen.mobile.ui.components.bottomDivider
import com.renmefen.mobile.ui.components.rememberListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import com.renmefen.mobile.ui.messaging.initials
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun EmployeesListScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val primary = krmPrimary
    // The repository is rebuilt only when the session changes, and it is null without a session,
    // so every load then returns at once.
    val repo = remember(store.session) { store.session?.let { HrRepository(it) } }

    // Données affichées (renseignées au chargement via `load`).
    var items by remember { mutableStateOf<List<EmployeeItem>>(emptyList()) }
    val lc = rememberListControls(
        arrayOf(),
        ListQuery(mapOf("status" to listOf("active"))),
    )
    var query by remember { mutableStateOf("") }
    // Pages are numbered from 1.
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var total by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Charge la page `startPage` ; `append` ajoute les résultats à la liste au lieu de la remplacer.
    suspend fun load(startPage: Int = 1, append: Boolean = false) {
        // With no repository this returns before touching any flag, so `loading` keeps its initial
        // true.
        val r = repo ?: return
        if (append) loadingMore = true else loading = true
        try {
            val res = r.employees(search = query, page = startPage, extra = lc.params())
            // Appended pages are concatenated as received, with no de-duplication.
            items = if (append) items + res.items.orEmpty() else res.items.orEmpty()
            if (startPage == 1) lc.absorb(res.facets, res.sortOptions, res.meta)
            total = res.meta?.total
            hasMore = (res.meta?.currentPage ?: startPage) < (res.meta?.lastPage ?: 1)
            // `page` moves only after a successful fetch, so a failed load-more retries the same
            // page next time.
            page = startPage
            error = null
        } catch (e: Exception) {
            // Items already shown are kept on failure; the banner shows above them, and the full
            // error state appears only when the list is empty.
            error = e.message
        } finally {
            // Both flags are cleared whatever the outcome, so neither spinner can stick after a
            // failure.
            loading = false
            loadingMore = false
        }
    }

    // Chargement / rafraîchissement de la première page : déclenché à chaque fois que
    // la recherche ou ses réglages (`lc.query`) changent (debounce inclus).
    LaunchedEffect(repo, query, lc.query) {
        // Each keystroke changes `query` and restarts this effect, cancelling the pending delay,
        // which gives the debounce. An empty query reloads at once, so clearing the search is
        // immediate.
        if (query.isNotEmpty()) delay(store.runtime.searchDebounce)
        load()
    }

    KrmScaffold { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            KrmPageHeader(
                icon = Icons.Filled.Badge,
                eyebrow = "Équipe",
                title = if (loading && items.isEmpty()) "Annuaire des employés"
                    else "${(total ?: items.size)} employé(s)",
                actions = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.Filled.Close, "Fermer")
                    }
                    IconButton(onClick = { nav.navigate("employees/new") }) {
                        Icon(Icons.Filled.PersonAdd, "Nouvel employé", tint = primary)
                    }
                },
            )
            KrmSearchBar(
                query = query,
                onQueryChange = { query = it },
                placeholder = "Rechercher (nom, matricule, e-mail)…",
                modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            )
            // Filtres par facette ; seules les valeurs de statut reçoivent un libellé traduit.
            KrmFacetBar(
                lc,
                valueLabel = { f, k -> if (f == "status") employeeStatusLabel(k) else null },
            )
            error?.let { KrmErrorBanner(it, modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }

            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch(ApiCacheBypass) {
                        refreshing = true
                        load()
                        // `load` catches exceptions itself, so this reset is still reached after a
                        // failed refresh.
                        refreshing = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                val loadMore: () -> Unit = {
                    scope.launch {
                        // This requests the page after the last one loaded successfully, e.g. page
                        // 3 after pages 1 and 2 have loaded.
                        load(startPage = page + 1, append = true)
                    }
                }
                when {
                    // This branch must come first: `loading` starts true and is never cleared
                    // without a session, so the loading branch would otherwise spin forever.
                    store.session == null -> KrmEmptyState(Icons.Filled.AccountCircle, "Mon espace", "Connectez-vous pour accéder à l'annuaire des employés.")
                    loading && items.isEmpty() -> KrmLoading()
                    error != null && items.isEmpty() -> KrmErrorState("Impossible de charger l'annuaire.") { scope.launch { load() } }
                    items.isEmpty() -> KrmEmptyState(Icons.Filled.Badge, "Aucun employé", "Aucun membre n'a été trouvé.")
                    else -> KrmInfiniteList(items = items, loadingMore = loadingMore, hasMore = hasMore, onEndReached = loadMore) { e ->
                        KrmCard(
                            modifier = Modifier.fillMaxWidth().bottomDivider().clickable { nav.navigate("employees/${e.uuid}") },
                            padding = PaddingValues(14.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                KrmAvatar(e.name.initials())
                                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(e.name.orEmpty(), fontWeight = FontWeight.SemiBold)
                                    e.email?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted) }
                                    e.position?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted) }
                                    // An active employee without a matricule gets no badge row.
                                    // Once the row shows, the status badge always shows inside it,
                                    // even for active employees.
                                    if (!e.employeeNumber.isNullOrBlank() || e.status != "active") {
                                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            if (!e.employeeNumber.isNullOrBlank()) StatusBadge(e.employeeNumber, Color(0xFF6366F1), Color(0xFFE0E7FF))
                                            StatusBadge(employeeStatusLabel(e.status), statusFg(e.status), statusBg(e.status))
                                        }
                                    }
                                }
                                StatusBadge(typeLabel(e.employeeType), Color(0xFF6366F1), Color(0xFFE0E7FF))
                                Icon(Icons.Filled.ChevronRight, null, tint = KrmTheme.Gray.textMuted)
                            }
                        }
                    }
                }
            }
        }
    }
}

private const val REVIEW_PENDING = "pending"

/** Pastille texte colorée (matricule, statut, type) ; rien sans texte. */
@Composable
private fun StatusBadge(text: String?, fg: Color, bg: Color) {
    if (text.isNullOrBlank()) return
    Text(text, color = fg, style = KrmTheme.captionFont, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
}

private fun statusFg(status: String?): Color = when (employeeStatusKey(status)) {
    "active" -> Color(0xFF15803D)
    "pending" -> Color(0xFFB45309)
    "terminated" -> Color(0xFFB91C1C)
    else -> Color(0xFF4B5563)
}

private fun statusBg(status: String?): Color = when (employeeStatusKey(status)) {
    "active" -> Color(0xFFDCFCE7)
    "pending" -> Color(0xFFFEF3C7)
    "terminated" -> Color(0xFFFEE2E2)
    else -> Color(0xFFF3F4F6)
}

/** Libellé du type de contrat, tel que reçu (« cdi » → « Cdi »). */
private fun typeLabel(type: String?): String? = type?.replace('_', ' ')?.replaceFirstChar { it.uppercase() }
