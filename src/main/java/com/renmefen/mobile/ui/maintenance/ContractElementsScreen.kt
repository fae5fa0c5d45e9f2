package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/** Éléments sous contrat : recherche (ou scan), filtre par plan, dernier et prochain contrôle, tickets ouverts. */
@Composable
fun ContractElementsScreen(nav: NavController, contractUuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    val items = remember(contractUuid) { mutableStateOf<List<MaintElementRowDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val selectedPlan = remember(contractUuid) { mutableStateOf<String?>(null) }

    LaunchedEffect(repo, contractUuid) { repo?.let { loadContractElements(it, contractUuid, store, error, items) } }

    val plans = items.value.mapNotNull { e -> e.planUuid?.let { it to (e.planName ?: "Plan") } }.distinctBy { it.first }
    val q = query.value.trim()
    val shown = items.value.filter { e ->
        (selectedPlan.value == null || e.planUuid == selectedPlan.value) &&
            (q.isEmpty() || listOfNotNull(e.name, e.code, e.library).any { it.contains(q, ignoreCase = true) })
    }

    KrmScaffold(title = "Éléments", onBack = { nav.popBackStack() }) { pad ->
        PullToRefreshBox(
            refreshing.value,
            { repo?.let { r -> scope.launch(ApiCacheBypass) { contractElementsRefresh(refreshing, r, contractUuid, store, error, items) } } },
            Modifier.fillMaxSize().padding(pad),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                item { with(ContractSearchItem(query, error)) { invoke() } }
                if (plans.size > 1) item { with(ContractPlanFilterItem(plans, selectedPlan)) { invoke() } }
                error.value?.let { item { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing)) } }
                items(shown, key = { it.uuid }) { e ->
                    InfoLine(
                        Icons.Filled.Category, e.title,
                        listOfNotNull(
                            e.library,
                            fmtDate(e.lastInspectedAt ?: e.lastInspectionDate)?.let { "contrôlé le $it" },
                            fmtDate(e.nextInspectionAt ?: e.nextInspectionDate)?.let { "prochain $it" },
                            e.openTicketsCount?.takeIf { it > 0 }?.let { "$it ticket(s) ouvert(s)" },
                        ).joinToString(" · ").ifBlank { null },
                        trailing = { Icon(Icons.Filled.ChevronRight, null) },
                        onClick = { nav.navigate("maintenance/element/${e.uuid}") },
                    )
                }
                if (shown.isEmpty() && error.value == null && !refreshing.value) {
                    item { Text("Aucun élément.", Modifier.padding(KrmTheme.spacing), color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont) }
                }
            }
        }
    }
}

/** Charge les éléments du contrat ; en cas d'échec, la liste affichée est gardée et le message est posé. */
suspend fun loadContractElements(
    repository: MaintenanceRepository,
    contractUuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    items: MutableState<List<MaintElementRowDto>>,
) {
    error.value = null
    try {
        items.value = repository.contractElements(contractUuid)
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
}
