/*
 * Lists the user's past weeks as a list that grows one page at a time. loadNext requests the page
 * after the last one loaded, appends its items, moves the page counter forward and records the
 * last page from the response metadata. The first page loads when the repository becomes
 * available, and later pages come from the "Charger plus" button. Tapping a week navigates to the
 * week route built from its start date.
 */
package com.renmefen.mobile.ui.timesheets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

/** Historique de mes semaines, page par page ; une semaine s'ouvre dans l'écran de la semaine. */
@Composable
fun TimesheetHistoryScreen(nav: NavController) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // repo is null when there is no session, and loadNext then does nothing.
    val repo = remember(store.session) { store.session?.let { TimesheetRepository(it) } }
    var weeks by remember { mutableStateOf<List<TsWeekSummary>>(emptyList()) }
    // page is the number of pages already loaded; 0 means none, so the first request asks for page
    // 1.
    var page by remember { mutableStateOf(0) }
    var lastPage by remember { mutableStateOf<Int?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    /** Charge la page suivante et l'ajoute à la liste. */
    suspend fun loadNext() {
        val r = repo ?: return
        loading = true
        error = null
        try {
            val res = r.weeks(page + 1)
            weeks = weeks + res.items
            // page advances only on success, so a failed load keeps the weeks already shown and
            // the next attempt requests the same page.
            page += 1
            // Missing metadata leaves lastPage null, which hides the load-more button.
            lastPage = res.meta?.lastPage
        } catch (e: Exception) {
            error = store.errorText(e)
        }
        loading = false
    }

    // The first page is requested once for each repository instance.
    LaunchedEffect(repo) { loadNext() }

    KrmScaffold("Historique des semaines", onBack = { nav.popBackStack() }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { item { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing)) } }
            // Weeks are keyed by id, so the server must not return the same id on two pages.
            items(weeks, key = { it.id }) { w ->
                KrmCard(
                    modifier = Modifier.padding(horizontal = KrmTheme.spacing)
                        .clickable { nav.navigate("timesheets/week/${w.weekStart}") },
                ) {
                    Text(
                        "Semaine ${w.weekNumber} · ${w.weekStart} → ${w.weekEnd}",
                        style = KrmTheme.font(14, FontWeight.SemiBold),
                        color = KrmTheme.Gray.g900,
                    )
                    // The status label falls back to the raw status, and the overtime part appears
                    // only when overtime is above zero.
                    Text(
                        (w.statusLabel ?: w.status) + " · " + fmtHours(w.totalHours) +
                            (if (w.overtimeHours > 0.0) " · " + fmtHours(w.overtimeHours) + " sup." else ""),
                        style = KrmTheme.captionFont,
                        color = KrmTheme.Gray.g500,
                    )
                    w.reviewComment?.takeIf { it.isNotBlank() }?.let {
                        Text(it, style = KrmTheme.captionFont, color = KrmTheme.Gray.g700)
                    }
                }
            }
            when {
                loading -> item { KrmLoading(Modifier.padding(KrmTheme.spacing)) }
                weeks.isEmpty() && error == null -> item { KrmEmptyState("Aucune semaine", "Vos semaines saisies apparaîtront ici.") }
                lastPage != null && page < lastPage!! -> item {
                    KrmSecondaryButton(
                        "Charger plus",
                        modifier = Modifier.padding(horizontal = KrmTheme.spacing),
                        onClick = { scope.launch { loadNext() } },
                    )
                }
            }
        }
    }
}
