/*
 * Shows a contract's inspection schedules as a tabbed, pull-to-refresh list, gated behind the
 * "maintenance.wave2" capability. A local load function fills the shared items, loading and err
 * states from the repository. A LaunchedEffect calls it on entry and whenever the period tab
 * changes, and the pull gesture calls it again. The render branch then picks a spinner, an error,
 * an empty state or the list from those states, and tapping a card navigates to that inspection's
 * run screen.
 */
package com.renmefen.mobile.ui.maintenance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.ui.theme.KrmTheme
import java.time.DayOfWeek
import java.time.LocalDate
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmSummaryStrip
import com.renmefen.mobile.ui.components.KrmTabItem
import com.renmefen.mobile.ui.components.KrmTabRow
import kotlinx.coroutines.launch

internal const val GENERAL_ELEMENT_KEY = "\u0000general"
internal const val MAX_MEDIA_BATCH = 20
internal val STATUS_OPTIONS: List<Pair<String, String>> = listOf(
    "conform" to "Conforme",
    "non_conform" to "Non conforme",
    "not_applicable" to "Sans objet",
)

// Inspection schedules of a contract, filtered by period, with pull-to-refresh.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InspectionSchedulesScreen(nav: NavController, contractUuid: String) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt whenever the session changes and null when there is no session, in which case load
    // only clears the loading flag and the list stays empty.
    val repo = remember(store.session) { store.session?.let { MaintenanceRepository(it) } }
    // Keyed on contractUuid so opening another contract starts from an empty list rather than the
    // previous contract's schedules.
    val items = remember(contractUuid) { mutableStateOf<List<InspectionScheduleDto>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val period = remember { mutableStateOf("all") }
    val hasW2 = store.hasCapability("maintenance.wave2")

    // Items are replaced only on success, so after an ApiException the last loaded list stays on
    // screen while err holds the message; other exception types are not caught here.
    suspend fun load() {
        if (repo == null) {
            loading.value = false
            return
        }
        loading.value = true
        err.value = null
        try {
            // The period tab becomes the start/end window of the schedules endpoint; "all" leaves it open.
            val today = LocalDate.now()
            val (start, end) = when (period.value) {
                "today" -> today to today
                "week" -> today.with(DayOfWeek.MONDAY) to today.with(DayOfWeek.SUNDAY)
                "month" -> today.withDayOfMonth(1) to today.withDayOfMonth(today.lengthOfMonth())
                else -> null to null
            }
            items.value = repo.schedules(contractUuid, start?.toString(), end?.toString()).items ?: emptyList()
        } catch (e: ApiException) {
            err.value = e.message
        }
        loading.value = false
    }

    // Re-runs load when the repository, contract or selected period changes, cancelling any load
    // still running for the old keys.
    LaunchedEffect(repo, contractUuid, period.value) {
        load()
    }

    // Example: five schedules with two whose status is "completed" give done = 2, shown in the
    // summary as "2/5".
    val done = items.value.count { it.status == "completed" }

    KrmScaffold(title = "Inspections", onBack = { nav.popBackStack() }) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch(ApiCacheBypass) {
                    // Set before load and cleared after it, so the refresh indicator spans the
                    // whole reload, including its error path.
                    refreshing.value = true
                    load()
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(pad),
        ) {
            // Loading still happens without the capability, because the effect above runs
            // regardless; only the rendering is withheld.
            if (!hasW2) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Ce module n'est pas encore disponible.", color = KrmTheme.Gray.textMuted)
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    KrmTabRow(
                        (listOf("today" to "Jour", "week" to "Semaine", "month" to "Mois", "all" to "Toutes")).map { (k, label) ->
                            // Only the selected period is loaded, so only its tab shows a count.
                            val n = if (k == period.value) items.value.size else null
                            KrmTabItem(label, n)
                        },
                        listOf("today", "week", "month", "all").indexOf(period.value),
                    ) { period.value = listOf("today", "week", "month", "all")[it] }
                    when {
                        // The spinner replaces content only when nothing is loaded yet; a reload
                        // over an existing list keeps the list visible.
                        loading.value && items.value.isEmpty() ->
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                        // Errors are shown only when there is nothing to display, so a failed
                        // refresh over stale data is silent apart from err being set.
                        err.value != null && items.value.isEmpty() ->
                            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                                Text("Impossible de charger les inspections. Tirez pour réessayer.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        items.value.isEmpty() ->
                            KrmEmptyState("Aucune inspection planifiée.", "Planifiez-en une pour commencer.")
                        else ->
                            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                item(key = "summary") {
                                    KrmSummaryStrip(
                                        mapOf(
                                            "Inspections" to items.value.size.toString(),
                                            "Terminées" to "$done/${items.value.size}",
                                        )
                                    )
                                    Spacer(Modifier.height(8.dp))
                                }
                                // Uses uuid as the stable item key, which requires uuids to be
                                // unique within the list, since LazyColumn rejects duplicate keys.
                                items(items.value, key = { it.uuid }) { i ->
                                    Card(
                                        Modifier.fillMaxWidth().clickable { nav.navigate("maintenance/inspection/${i.uuid}") },
                                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                                        border = CardDefaults.outlinedCardBorder(),
                                        shape = RoundedCornerShape(14.dp),
                                    ) {
                                        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                            Column(Modifier.weight(1f)) {
                                                Text(i.scheduledDate.orEmpty(), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                                                // A null inspector name is rendered as "Inspecteur
                                                // ?" instead of being left blank.
                                                Text("${i.inspectorName ?: "Inspecteur ?"} · ${i.beneficiaries.orEmpty().size} bénéf.", style = MaterialTheme.typography.bodySmall, color = KrmTheme.Gray.textMuted)
                                            }
                                            KrmBadge(i.status ?: "", scheduleStatusLabel(i.status))
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
}
