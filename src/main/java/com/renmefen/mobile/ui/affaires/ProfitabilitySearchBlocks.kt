package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmPickerRow
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Corps de la rentabilité : recherche, statuts, responsable, erreur, puis synthèse et liste
 * (pull-to-refresh). Une ligne ouvre le détail de rentabilité de l'affaire.
 */
@Composable
internal fun RentabiliteRechercheBlocs(
    pad: PaddingValues, nav: NavController, manager: String?, managers: List<String>,
    onOpenManagerPicker: () -> Unit, query: String, status: String, onStatus: (String) -> Unit,
    totals: ProfitTotals?, shown: List<ProfitRow>, summary: ProfitSummary, store: AuthStore,
    scope: CoroutineScope, refreshing: Boolean, onRefresh: () -> Unit, repo: AffaireRepository?,
    error: String?, loading: Boolean, items: List<ProfitRow>, onQuery: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(pad)) {
        KrmSearchBar(
            query = query,
            onQueryChange = onQuery,
            modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(top = 10.dp, bottom = 8.dp),
            placeholder = "Rechercher une affaire (code, nom)…",
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PROFIT_STATUS.forEach { (code, label) -> KrmChip(label, status == code) { onStatus(code) } }
        }
        if (managers.isNotEmpty()) {
            KrmPickerRow(
                label = "Responsable",
                value = manager ?: "Tous",
                modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp),
                onClick = onOpenManagerPicker,
            )
        }
        error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            when {
                // Le chargeur ne remplace la liste que tant qu'aucune ligne n'est affichée.
                loading && items.isEmpty() ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                shown.isEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                    item { KrmEmptyState("Affaires", if (error != null) "Impossible de charger les données." else "Aucune affaire correspondante.") }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = KrmTheme.spacing, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item { SummaryCard(summary, shown.size) }
                    items(shown, key = { it.uuid }) { r -> ProfitRowView(r, OpenAffaireAction(nav, r)) }
                }
            }
        }
    }
}
