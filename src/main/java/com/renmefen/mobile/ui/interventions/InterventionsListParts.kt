/*
 * Loads and renders the intervention list for the screen. loadInterventions writes one repository
 * page into MutableState holders that the caller owns, and the row, empty, loading and load-more
 * composables read those same holders. These functions only write to the state, so the screen
 * recomposes from the values they set. Paging runs through page and lastPage: load-more is offered
 * while page is below lastPage, and its tap launches the next-page action in the caller's scope.
 */
package com.renmefen.mobile.ui.interventions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmLoadMore
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Puces de statut de repli ; la valeur vide signifie « tous les statuts ». */
internal val INTERVENTION_STATUS_FILTERS: List<Pair<String, String>> = listOf("" to "Toutes") +
    listOf("draft", "scheduled", "in_progress", "completed", "validated").map { it to interventionStatusLabel(it) }

/** Charge une page d'interventions (0 = première page) ; avec append, les lignes s'ajoutent. */
internal suspend fun loadInterventions(
    repo: InterventionRepository, lc: ListControls, store: AuthStore, loadingMore: MutableState<Boolean>,
    items: MutableState<List<InterventionRow>>, loading: MutableState<Boolean>, error: MutableState<String?>,
    status: MutableState<String>, query: MutableState<String>, listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>, lastPage: MutableState<Int>, total: MutableState<Int?>, nextPage: Int, append: Boolean,
) {
    // An append shows only the bottom spinner and keeps any current error. A fresh load shows the
    // full spinner and clears the previous error.
    if (append) loadingMore.value = true else { loading.value = true; error.value = null }
    try {
        // An empty status means no status filter, so it is sent as null. The page is coerced to at
        // least 1, so the 0 passed for a first load requests page 1.
        val r = repo.list(status = status.value.ifEmpty { null }, page = nextPage.coerceAtLeast(1),
            extra = lc.params(), search = query.value)
        val rows = r.items.orEmpty()
        // With append, 20 rows already held plus 20 new rows gives 40. Without append, the list is
        // replaced.
        items.value = if (append) items.value + rows else rows
        listCan.value = r.can ?: emptyMap()
        // With no meta, the requested page counts as both current and last, so page equals
        // lastPage and load-more is no longer offered.
        page.value = r.meta?.currentPage ?: nextPage.coerceAtLeast(1)
        lastPage.value = r.meta?.lastPage ?: page.value
        total.value = r.meta?.total
        lc.absorb(r.facets, r.sortOptions, r.meta, r.summary)
    } catch (e: CancellationException) {
        // Cancellation is rethrown, so a load cancelled by a restarted effect is not shown as an
        // error. The flags below are then not reset by this call.
        throw e
    } catch (e: Exception) {
        // Other failures keep the existing items and set the store's error text.
        error.value = store.errorText(e)
    }
    // Both spinners are cleared after a success or a handled failure.
    loading.value = false; loadingMore.value = false
}

/** Pull-to-refresh : recharge la première page. */
internal suspend fun refreshInterventions(
    refreshing: MutableState<Boolean>, repo: InterventionRepository, lc: ListControls, store: AuthStore,
    loadingMore: MutableState<Boolean>, items: MutableState<List<InterventionRow>>, loading: MutableState<Boolean>,
    error: MutableState<String?>, status: MutableState<String>, query: MutableState<String>,
    listCan: MutableState<Map<String, Boolean>>, page: MutableState<Int>, lastPage: MutableState<Int>,
    total: MutableState<Int?>,
) = RefreshInterventionsAction(refreshing, repo, lc, store, loadingMore, items, loading, error, status, query,
    listCan, page, lastPage, total).run()

/** Carte d'une intervention ; le tap ouvre son détail. */
@Composable
internal fun InterventionRowItem(row: InterventionRow, index: Int, nav: NavController) {
    KrmCard(Modifier.fillMaxWidth().padding(horizontal = KrmTheme.spacing, vertical = 4.dp),
        onClick = NavigateToInterventionAction(nav, row)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                // The title falls back to the reference, then to the fixed word "Intervention".
                Text(row.title ?: row.reference ?: "Intervention", fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only the parts that are present are joined. With no date, the line is just the
                // reference and the customer name separated by " · ".
                Text(listOfNotNull(row.reference, row.customerName, row.date?.let { interventionFmtDate(it) })
                    .joinToString(" · "), color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
            // The badge uses the raw status for its styling and the translated label for its text.
            KrmBadge(status = row.status, label = interventionStatusLabel(row.status), domain = "intervention_status")
        }
    }
}

@Composable
internal fun InterventionsListLoadingIndicator() = KrmLoading()

/**
 * The empty state is drawn by EmptyInterventionsContent inside the list's item scope. It receives
 * the search and status holders and the create permission.
 */
@Composable
internal fun LazyItemScope.InterventionsListEmptyState(
    lc: ListControls, canCreate: Boolean, query: MutableState<String>, status: MutableState<String>,
) = with(EmptyInterventionsContent(lc, canCreate, query, status)) { Content() }

/**
 * The first argument is true while page is below lastPage: page 2 of 5 gives true, and page 5 of 5
 * gives false.
 */
@Composable
internal fun InterventionsListLoadMore(
    scope: CoroutineScope, repo: InterventionRepository, lc: ListControls, store: AuthStore,
    loadingMore: MutableState<Boolean>, page: MutableState<Int>, lastPage: MutableState<Int>,
    items: MutableState<List<InterventionRow>>, loading: MutableState<Boolean>, error: MutableState<String?>,
    status: MutableState<String>, query: MutableState<String>, listCan: MutableState<Map<String, Boolean>>,
    total: MutableState<Int?>,
) = KrmLoadMore(page.value < lastPage.value, loadingMore.value, items.value.size, total.value, "interventions") {
    // The next-page action runs in the scope passed in by the caller, not in a scope tied to this
    // item.
    scope.launch {
        LoadNextPageAction(page, repo, lc, store, loadingMore, items, loading, error, status, query, listCan,
            lastPage, total).run()
    }
}
