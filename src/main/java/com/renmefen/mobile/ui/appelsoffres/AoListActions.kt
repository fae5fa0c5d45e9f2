/*
 * Backs the tender list screen. aoStatusParam maps the selected tab to the status query value.
 * loadAppelsOffres reloads the first page and spreads the response into the screen states and
 * ListControls. exportAppelsOffres fetches every page under the same filters and shares the result
 * as CSV.
 */
package com.renmefen.mobile.ui.appelsoffres

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.CsvExport
import com.renmefen.mobile.ui.components.ListControls
import com.renmefen.mobile.ui.projects.priorityLabelFr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Statut envoyé pour un filtre : aucun pour « Tous », les statuts ouverts pour « En cours ». */
internal fun aoStatusParam(filter: String): String? = when (filter) {
    // No status parameter is sent for this tab.
    FILTER_ALL -> null
    // The open statuses are joined with commas. Any other key is sent as the status itself.
    FILTER_OPEN -> AO_OPEN_STATUSES.joinToString(",")
    else -> filter
}

/** Recharge la première page de la liste dans ses états (facettes, tri, droits, pagination). */
internal suspend fun loadAppelsOffres(
    repo: AppelOffreRepository,
    store: AuthStore,
    lc: ListControls,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<AoItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    query: MutableState<String>,
    archived: MutableState<Boolean>,
    mine: MutableState<Boolean>,
    listCan: MutableState<Map<String, Boolean>>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) {
    // The full-screen spinner appears only when nothing is shown yet, so a reload keeps the
    // current rows visible.
    loading.value = items.value.isEmpty()
    error.value = null
    try {
        // A blank search is omitted, and the manager filter is the current user only under "mine".
        // ListControls adds its own extra parameters.
        val r = repo.list(
            search = query.value.takeIf { it.isNotBlank() }, status = aoStatusParam(filter.value),
            showArchived = archived.value, managerId = if (mine.value) store.userId else null, extra = lc.params(),
        )
        // The first page replaces the rows rather than being appended.
        items.value = r.items ?: emptyList()
        listCan.value = r.can ?: emptyMap()
        lc.absorb(r.facets, r.sortOptions, r.meta, r.summary)
        page.value = r.meta?.currentPage ?: 1
        // The server's hasMore wins. Otherwise more pages exist when lastPage exceeds currentPage:
        // last 3 and current 1 gives true, and with no meta 1 > 1 gives false.
        hasMore.value = r.meta?.hasMore ?: ((r.meta?.lastPage ?: 1) > (r.meta?.currentPage ?: 1))
        total.value = r.meta?.total
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    // Both flags drop whatever happened, so a reload also ends a pending load-more spinner.
    loading.value = false
    loadingMore.value = false
}

/** Export CSV de toute la liste filtrée (toutes les pages), partagé par la feuille système. */
internal fun exportAppelsOffres(
    repo: AppelOffreRepository,
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    context: Context,
    store: AuthStore,
    error: MutableState<String?>,
    filter: MutableState<String>,
    lc: ListControls,
    query: MutableState<String>,
    archived: MutableState<Boolean>,
    mine: MutableState<Boolean>,
) {
    // A second tap during an export is ignored.
    if (exporting.value) return
    scope.launch {
        exporting.value = true
        error.value = null
        try {
            val rows = CsvExport.allPages(fetchAll(repo, aoStatusParam(filter.value).orEmpty(), store, lc, query, archived, mine))
            // An empty result shows a message instead of sharing an empty file.
            if (rows.isEmpty()) {
                error.value = "Aucun appel d'offres à exporter avec ces filtres."
            } else {
                // Cells follow the header order. The server's status label is preferred over the
                // local one, and null cells become empty strings.
                CsvExport.share(context, "appels-offres", CsvExport.build(
                    listOf("Code", "Objet", "Statut", "Priorité", "Client", "Ville", "Responsable", "Référence AO", "Reçu le", "Remise", "Budget", "Devise"),
                    rows.map { a ->
                        listOf(a.code, a.name, a.statusLabel ?: aoStatusLabel(a.status), priorityLabelFr(a.priority), a.customer?.name,
                            a.city, a.managerName, a.aoReference, CsvExport.date(a.dateReception), CsvExport.date(a.dateRemise),
                            CsvExport.money(a.budget), a.currency).map { it.orEmpty() }
                    },
                ))
            }
        } catch (e: Exception) {
            error.value = store.errorText(e)
        }
        exporting.value = false
    }
}
