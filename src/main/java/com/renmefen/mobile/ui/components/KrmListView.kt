package com.renmefen.mobile.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renmefen.mobile.ui.theme.KrmTheme

/** Mode d'affichage d'une liste : à plat ou groupée. */
enum class ListView { LIST, GROUP }

/** Groupe d'une liste groupée : clé, nombre et lignes. */
class ListGroup<T>(val key: String, val count: Int, val items: List<T>)

/** Réglages avancés actifs (tri explicite), en paramètres de requête. */
val ListControls.advQuery: Map<String, String>
    get() = query.toParams().filterKeys { it == "sort" || it == "dir" }

/** Valeurs de facettes sélectionnées, en paires (facette, valeur). */
val ListControls.activeFacets: List<Pair<String, String>>
    get() = query.selected.flatMap { (facet, keys) -> keys.map { facet to it } }

/** Remet filtres et tri à zéro. */
fun ListControls.reset() {
    query = ListQuery()
}

/**
 * Contrôles d'une page hub : barre de groupe ([groupOptions], masquée par [hideGroupBar]),
 * facettes de [controls] et menu de tri.
 */
@Composable
fun KrmHubControls(
    controls: ListControls,
    facetScope: String,
    group: String,
    groupOptions: List<Pair<String, String>>,
    onGroupChange: (String) -> Unit,
    hideGroupBar: Boolean = false,
) {
    if (!hideGroupBar) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = KrmTheme.spacing),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for ((k, label) in groupOptions) KrmChip(label, selected = k == group, onClick = { onGroupChange(k) })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        key(facetScope) { KrmFacetBar(controls, Modifier.weight(1f)) }
        KrmSortMenuButton(controls)
    }
}

/** Barre d'actions groupées : « N sélectionné(s) » puis [actions] ; rien sans sélection. */
@Composable
fun KrmSelectionToolbar(count: Int, actionsEnabled: Boolean, actions: @Composable RowScope.() -> Unit) {
    if (count == 0 || !actionsEnabled) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("$count sélectionné(s)", color = KrmTheme.Gray.g700, style = KrmTheme.font(13, FontWeight.SemiBold))
        Spacer(Modifier.weight(1f))
        actions()
    }
}

/**
 * Liste paginée à tirer pour rafraîchir : [header], facettes de [lc], lignes, « Charger plus » ;
 * états chargement / erreur / vide ([empty] sinon l'état vide par défaut).
 */
@Composable
fun <T> KrmListView(
    modifier: Modifier = Modifier,
    lc: ListControls,
    data: List<T>,
    loading: Boolean,
    error: String?,
    hasMore: Boolean,
    loadingMore: Boolean,
    onLoadMore: () -> Unit,
    header: @Composable () -> Unit = {},
    empty: (@Composable () -> Unit)? = null,
    onRefresh: () -> Unit,
    refreshing: Boolean,
    row: @Composable (T) -> Unit,
) {
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize()) {
            item { header() }
            item { KrmFacetBar(lc) }
            when {
                loading && data.isEmpty() -> item { KrmLoading() }
                error != null -> item { KrmErrorState(error, onRetry = onRefresh) }
                data.isEmpty() -> item { Column { empty?.invoke() ?: KrmEmptyState("Aucun résultat") } }
                else -> {
                    items(data) { row(it) }
                    if (hasMore || loadingMore) item {
                        KrmLoadMore(hasMore, loadingMore, data.size, null, "", onLoadMore)
                    }
                }
            }
        }
    }
}
