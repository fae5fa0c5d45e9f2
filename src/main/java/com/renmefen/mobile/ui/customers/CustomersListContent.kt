/*
 * Lays out the customers list as a stateless body, with all data and callbacks coming from the
 * caller and only the search text written back into the state it receives. From top to bottom it
 * shows the header actions, the search bar, the facet bar, an optional error with a retry button,
 * and the pull-to-refresh list. The list ends with a spinner, an empty state or a "Charger plus"
 * button, depending on the loading, error and paging flags.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmExportButton
import com.renmefen.mobile.ui.components.KrmFacetBar
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme

/**
 * Corps de la liste des clients : en-tête (création, export, tri), recherche, facettes,
 * bannière d'erreur et liste tirer-pour-rafraîchir avec « Charger plus ».
 */
@Composable
internal fun CustomersListContent(
    controls: ListControls,
    fallbackSorts: List<SortOptionDto>,
    search: MutableState<String>,
    loading: Boolean,
    error: String?,
    customers: List<CustomerItem>,
    total: Int?,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    canCreate: Boolean,
    page: Int,
    exporting: Boolean,
    onExport: () -> Unit,
    onOpen: (String) -> Unit,
    onCreate: () -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        KrmPageHeader(
            icon = Icons.Filled.Business,
            title = "Clients",
            subtitle = if (loading && customers.isEmpty()) "Clients et prospects" else "${total ?: customers.size} client(s)",
            actions = {
                if (canCreate) {
                    // The create button appears only when canCreate is true. Export and sort are
                    // always shown.
                    IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, contentDescription = "Nouveau client") }
                }
                KrmExportButton(busy = exporting, onClick = onExport)
                KrmSortMenuButton(controls, fallbackSorts)
            },
        )
        // Typing writes straight into the search state; fetching is left to whoever observes it.
        KrmSearchBar(
            query = search.value,
            onQueryChange = { search.value = it },
            modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            placeholder = "Rechercher (nom, code, e-mail)\u2026",
        )
        // Only the "type" facet gets custom value labels. Returning null leaves the other facets
        // to the bar's default labels.
        KrmFacetBar(controls, valueLabel = { facet, key -> if (facet == "type") customerTypeLabel(key) else null })
        error?.let { msg ->
            KrmErrorBanner(msg, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
            // Retry is offered only when no rows are loaded; otherwise the banner sits above the
            // rows already shown.
            if (customers.isEmpty()) TextButton(onClick = onRetry, modifier = Modifier.padding(horizontal = KrmTheme.spacing)) { Text("Réessayer") }
        }
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Rows are keyed by uuid, so items keep their identity when pages are appended.
                items(customers, key = { it.uuid }) { c -> CustomerRow(c) { onOpen(c.uuid) } }
                // The spinner appears only for the first load; a refresh with rows present relies
                // on the pull indicator instead.
                if (loading && customers.isEmpty()) item { KrmLoading() }
                // The empty state needs no loading, no rows and no error. Any search text or
                // active filter switches it to "Aucun résultat" with a hint.
                if (!loading && customers.isEmpty() && error == null) item {
                    val hasFilters = search.value.isNotBlank() || controls.query.hasFilters
                    KrmEmptyState(
                        icon = Icons.Filled.Business,
                        title = if (hasFilters) "Aucun résultat" else "Aucun client",
                        message = if (hasFilters) "Modifiez la recherche ou les filtres." else null,
                    )
                }
                // The footer shows the next page number, for example "Charger plus (page 3)" when
                // page is 2, and becomes a spinner while that page loads.
                if (hasMore && customers.isNotEmpty()) item {
                    if (loadingMore) KrmLoading()
                    else TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) { Text("Charger plus (page ${page + 1})") }
                }
            }
        }
    }
}
