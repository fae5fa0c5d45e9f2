/*
 * Lays out a generic searchable list screen from small holder classes that carry the caller's
 * state and callbacks. ListScreenScaffold stacks the page header, search bar, summary cards,
 * filter chips and an optional error with retry. Below them is a pull-to-refresh lazy list whose
 * rows come from the row callback by index. The scaffold keeps only the sort menu's open flag;
 * everything else is read from the holders and reported through their callbacks. aoClose
 * classifies a submission date from the day count of joursAvant: below zero is late, zero or more
 * is on time, and no count gives null.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.data.SortOptionDto
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmExportButton
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPageHeader
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme

/** Champ de recherche de la liste. */
class ListSearch(val query: String, val placeholder: String, val onChange: (String) -> Unit)

/** Onglet de filtre : clé, libellé, compteur (facette). */
class ListTab(val key: String, val label: String, val count: Int?)

/** Onglets de statut et bascule « archivés ». */
class ListFilter(
    val selectedKey: String,
    val tabs: List<ListTab>,
    val onSelect: (String) -> Unit,
    val archived: Boolean,
    val onArchivedChange: (Boolean) -> Unit,
)

/** Menu de tri (options servies ou de secours) et export CSV. */
class ListSortMenu(
    val options: List<SortOptionDto>,
    val currentKey: String,
    val defaultKey: String,
    val onSelect: (String) -> Unit,
    val onExport: () -> Unit,
    val exporting: Boolean,
)

/** Chiffre clé du bandeau de synthèse. */
class MiniStat(val label: String, val value: Int, val color: Color)

/** Bandeau de synthèse ([style], domaine d'énumération [domain]) et ses chiffres. */
class ListSummary(val style: String, val domain: String, val stats: () -> List<MiniStat>)

/** États de la liste : chargement, erreur, vide, rafraîchissement, pagination. */
class ListStateSpec(
    val itemCount: Int,
    val loading: Boolean,
    val error: String?,
    val emptyState: Boolean,
    val emptyTitle: String,
    val onRetry: () -> Unit,
    val refreshing: Boolean,
    val onRefresh: () -> Unit,
    val hasMore: Boolean,
    val loadingMore: Boolean,
    val onLoadMore: () -> Unit,
)

/**
 * Écran liste : en-tête (création, tri, export, ou les [actions] données), recherche, synthèse, onglets de
 * statut avec « Mes AO » et « Archivés », puis la liste tirer-pour-rafraîchir ; [row] dessine la ligne n°.
 */
@Composable
fun ListScreenScaffold(
    title: String,
    search: ListSearch,
    onCreate: (() -> Unit)?,
    pad: PaddingValues,
    actions: (@Composable RowScope.() -> Unit)? = null,
    can: Map<String, Boolean>?,
    facets: Boolean,
    onFacetsChange: (Boolean) -> Unit,
    filters: ListFilter,
    sort: ListSortMenu,
    summary: ListSummary,
    list: ListStateSpec,
    row: @Composable (Int) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(pad)) {
        // The count subtitle is hidden during the first load, while loading with no rows yet.
        KrmPageHeader(
            icon = Icons.Filled.FactCheck,
            title = title,
            subtitle = if (list.loading && list.itemCount == 0) null else "${list.itemCount} affiché(s)",
            actions = actions ?: {
                // Passing custom actions replaces all of these defaults, sort menu included.
                // Create appears only when onCreate is given.
                if (onCreate != null) IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, contentDescription = "Créer") }
                // Export shows unless can maps "export" to false. A null map or a missing key
                // keeps it.
                if (can?.get("export") != false) KrmExportButton(busy = sort.exporting, onClick = sort.onExport)
                // The menu's open flag is remembered inside the default actions.
                var open by remember { mutableStateOf(false) }
                IconButton(onClick = { open = true }) { Icon(Icons.Filled.SwapVert, contentDescription = "Trier") }
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    // The current sort gets a check mark, and an option without a label shows its
                    // key.
                    sort.options.forEach { o ->
                        DropdownMenuItem(
                            text = { Text(if (o.key == sort.currentKey) "✓ ${o.label ?: o.key}" else o.label ?: o.key) },
                            onClick = { open = false; sort.onSelect(o.key) },
                        )
                    }
                }
            },
        )
        KrmSearchBar(search.query, search.onChange, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp), search.placeholder)
        Row(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // stats() is called whenever this row recomposes. Each card takes an equal share of
            // the width, so the number of stats sets their size.
            summary.stats().forEach { s ->
                KrmCard(Modifier.weight(1f), padding = 10.dp) {
                    Text(s.value.toString(), color = s.color, style = KrmTheme.font(18, FontWeight.Bold))
                    Text(s.label, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont, maxLines = 1)
                }
            }
        }
        // Chips scroll horizontally when they overflow. A tab with a facet count shows it in
        // parentheses, so "En cours" with 4 reads "En cours (4)".
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            filters.tabs.forEach { t ->
                KrmChip(if (t.count != null) "${t.label} (${t.count})" else t.label, selected = t.key == filters.selectedKey,
                    onClick = { filters.onSelect(t.key) })
            }
            // "Mes AO" and "Archivés" sit beside the status tabs as toggles, each passing the
            // flipped boolean to the caller.
            KrmChip("Mes AO", selected = facets, onClick = { onFacetsChange(!facets) })
            KrmChip("Archivés", selected = filters.archived, onClick = { filters.onArchivedChange(!filters.archived) })
        }
        // The error and retry button sit above the list, so rows already loaded stay visible
        // beneath.
        list.error?.let {
            KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp))
            TextButton(onClick = list.onRetry, modifier = Modifier.padding(horizontal = KrmTheme.spacing)) { Text("Réessayer") }
        }
        // refreshing is the caller's flag, separate from loading, and drives the pull indicator.
        PullToRefreshBox(isRefreshing = list.refreshing, onRefresh = list.onRefresh, modifier = Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Rows are drawn by index, so the caller maps each index to its item.
                items(list.itemCount) { row(it) }
                // The inline spinner shows only for the first load.
                if (list.loading && list.itemCount == 0) item { KrmLoading() }
                // The empty state follows the caller's emptyState flag rather than itemCount, and
                // is hidden while loading.
                if (!list.loading && list.emptyState) item { KrmEmptyState(icon = Icons.Filled.FactCheck, title = list.emptyTitle) }
                // The footer appears only when more pages exist and some rows are shown: a spinner
                // while loading more, otherwise a "Charger plus" button.
                if (list.hasMore && list.itemCount > 0) item {
                    if (list.loadingMore) KrmLoading()
                    else TextButton(onClick = list.onLoadMore, modifier = Modifier.fillMaxWidth()) { Text("Charger plus") }
                }
            }
        }
    }
}

/** Échéance de remise d'un AO : dépassée ou non. */
enum class AoClose { LATE, ON_TIME }

/** Position de [dateRemise] par rapport à aujourd'hui ; null sans date lisible. */
fun aoClose(dateRemise: String?): AoClose? =
    joursAvant(dateRemise)?.let { if (it < 0) AoClose.LATE else AoClose.ON_TIME }
