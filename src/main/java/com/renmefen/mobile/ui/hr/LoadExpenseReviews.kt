package com.renmefen.mobile.ui.hr

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CancellationException

// Charge une page de la revue des notes de frais dans l'état de l'écran. Avec [append] la page
// suit les lignes déjà affichées (dédoublonnées par id) ; sinon elle les remplace et reprend
// facettes, tri, récapitulatif et droits.
internal suspend fun loadExpenseReviews(
    repo: HrRepository?,
    lc: ListControls,
    store: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<ExpenseReview>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    summary: MutableState<ExpenseReviewSummary?>,
    listCan: MutableState<Map<String, Boolean>?>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    target: Int = 1,
    append: Boolean = false,
) {
    val r = repo ?: return
    if (append) loadingMore.value = true else loading.value = items.value.isEmpty()
    error.value = null
    try {
        val res = r.expenses(search = query.value.ifBlank { null }, page = target, extra = lc.params())
        val fresh = res.items.orEmpty()
        items.value = if (append) (items.value + fresh).distinctBy { it.id } else fresh
        if (!append) {
            lc.absorb(res.facets, res.sortOptions, res.meta)
            summary.value = res.summary
            listCan.value = res.can
        }
        page.value = res.meta?.currentPage ?: target
        hasMore.value = (res.meta?.currentPage ?: target) < (res.meta?.lastPage ?: target)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
    loadingMore.value = false
}
