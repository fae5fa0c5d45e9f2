/*
 * Approves a list of time entries, trying the grouped repository route first. It falls back to one
 * call per entry only when that route reports itself missing. Both paths clear busyId, and the
 * list is reloaded at the end whatever the outcome.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore

internal suspend fun approveAll(
    list: List<ATimeEntry>, repo: AffaireFieldRepository, uuid: String, store: AuthStore,
    error: MutableState<String?>, banner: MutableState<String?>,
    busyId: MutableState<Long?>, reloadRepo: AffaireFieldRepository,
    filter: MutableState<String>, data: MutableState<ATimeEntries?>,
    loading: MutableState<Boolean>,
) {
    error.value = null; banner.value = null
    // Le repli par-ligne ne s'exécute que si la route groupée est absente.
    busyId.value = list.firstOrNull()?.id
    val bulk = try {
        repo.bulkApproveTime(uuid, list.map { it.id })
    } catch (e: Exception) {
        // A missing route is kept out of error on purpose, because the per-line fallback below
        // runs only while error is still null. Any other failure skips the fallback.
        if (!(e is ApiException && e.isRouteMissing)) error.value = store.errorText(e)
        null
    }
    if (bulk != null) {
        val ok = bulk.approved ?: 0
        // A null or zero skipped count drops the suffix. With approved 5 and skipped 2, the banner
        // reads "5 saisie(s) approuvée(s), 2 ignorée(s) (règles d'approbation)."
        val ignored = bulk.skipped?.takeIf { it > 0 }
        val sub = if (ignored != null) ", $ignored ignorée(s) (règles d'approbation)" else ""
        banner.value = "$ok saisie(s) approuvée(s)$sub."
    } else if (error.value == null) {
        // Repli par-ligne : arrêt au premier échec.
        var ok = 0
        var failure: Exception? = null
        for (e in list) {
            busyId.value = e.id
            try { repo.approveTime(uuid, e.id); ok++ } catch (x: Exception) { failure = x; break }
        }
        failure?.let { error.value = store.errorText(it) }
        // A partial run still reports its successes. If 3 of 5 entries pass and the fourth fails,
        // the banner shows 3 and error holds the fourth entry's failure.
        if (ok > 0) banner.value = "$ok saisie(s) approuvée(s)."
    }
    busyId.value = null
    loadAffaireTimeEntries(reloadRepo, uuid, store, error, filter, data, loading)
}
