package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.PickedFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers that read and write the leave screen's state, the list loader, and the callbacks for
// attaching a picked file and for a newly created leave. Members used here but declared elsewhere:
// LeaveRepository.mine(page: Int): LeavesPage
// AuthStore.errorText(e: Throwable): String?
// attachPickerJob(repo, target, picked, store, items, error, busy, attachTarget)
private fun MutableState<LeavesPage?>.readPage(): LeavesPage? = value

private fun MutableState<LeavesPage?>.writePage(page: LeavesPage?) { value = page }

internal var MutableState<List<LeaveItem>>.items: List<LeaveItem>
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.refreshing: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<String?>.error: String?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.noEmployee: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showNew: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<LeaveItem?>.toCancel: LeaveItem?
    get() = value
    set(v) { value = v }

private var MutableState<Int>.pageNumber: Int
    get() = value
    set(v) { value = v }

private var MutableState<LeaveItem?>.attachTarget: LeaveItem?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.attachSource: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.attachBusy: Boolean
    get() = value
    set(v) { value = v }

/** Hands the picked files for the current attach target to a background job. */
private fun attachPickerResult(
    repo: LeaveRepository?,
    scope: CoroutineScope,
    attachTarget: MutableState<LeaveItem?>,
    attachBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    store: AuthStore,
    items: MutableState<List<LeaveItem>>,
    picked: List<PickedFile>,
) {
    // Without a target or repository nothing happens and the busy flag stays off.
    val target = attachTarget.value ?: return
    val r = repo ?: return
    // Busy is set before the job starts, so the UI locks at once.
    attachBusy.value = true; error.value = null
    scope.launch {
        attachPickerJob(r, target, picked, store, items, error, attachBusy, attachTarget)
    }
}

/**
 * Loads one page of the caller's leaves.
 * - pages after the first are appended to the list, without duplicate ids
 * - `NO_EMPLOYEE` → the "not recognised" empty state (not a red error)
 */
internal suspend fun loadLeaves(
    repo: LeaveRepository?,
    store: AuthStore,
    items: MutableState<List<LeaveItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<LeavesPage?>,
    noEmployee: MutableState<Boolean>,
    page: MutableState<Int>,
    target: Int = 1,
) {
    val r = repo ?: return
    // The spinner shows only on an empty list, so a reload keeps the current rows visible.
    loading.loading = items.items.isEmpty()
    error.error = null
    try {
        val res = r.mine(page = target)
        data.writePage(res)
        noEmployee.noEmployee = false
        // distinctBy keeps the first copy of an id, so a row already shown wins over the same row
        // from the new page: [1, 2] plus page [2, 3] gives [1, 2, 3].
        items.items = if (target > 1) (items.items + res.items.orEmpty()).distinctBy { it.id }
            else res.items.orEmpty()
        // Falls back to the requested page when the response has no meta.
        page.pageNumber = res.meta?.currentPage ?: target
    } catch (e: ApiException) {
        // The empty state replaces the list rather than leaving stale rows behind.
        if (e.code == "NO_EMPLOYEE") { noEmployee.noEmployee = true; items.items = emptyList() }
        else error.error = store.errorText(e)
    } catch (e: Exception) {
        error.error = store.errorText(e)
    }
    loading.loading = false
}

/**
 * A leave was just created: the form is closed, the new leave is put at the top of the list
 * at once, then the list is reloaded from the first page, bypassing the API cache.
 */
private fun onLeaveCreated(
    repo: LeaveRepository?,
    store: AuthStore,
    scope: CoroutineScope,
    showNew: MutableState<Boolean>,
    items: MutableState<List<LeaveItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<LeavesPage?>,
    noEmployee: MutableState<Boolean>,
    page: MutableState<Int>,
    created: LeaveItem,
) {
    showNew.value = false
    // The new leave shows at once; filtering by id keeps it from appearing twice if the list
    // already held it.
    items.items = listOf(created) + items.items.filter { it.id != created.id }
    // With no target the reload fetches page 1, which replaces the whole list and drops any
    // appended pages.
    scope.launch(ApiCacheBypass) {
        loadLeaves(repo, store, items, loading, error, data, noEmployee, page)
    }
}

/**
 * Envoie les fichiers choisis sur le congé [target], un par un : chaque réussite remplace le congé
 * dans la liste, les échecs sont nommés dans l'erreur. Libère ensuite la cible et l'indicateur.
 */
private suspend fun attachPickerJob(
    repo: LeaveRepository,
    target: LeaveItem,
    picked: List<PickedFile>,
    store: AuthStore,
    items: MutableState<List<LeaveItem>>,
    error: MutableState<String?>,
    attachBusy: MutableState<Boolean>,
    attachTarget: MutableState<LeaveItem?>,
) {
    val failed = ArrayList<String>()
    for (f in picked) {
        try {
            val updated = repo.addAttachments(target.id, listOf(f))
            items.items = items.items.map { if (it.id == updated.id) updated else it }
        } catch (e: Exception) {
            failed.add(f.name ?: "fichier")
            error.error = store.errorText(e)
        }
    }
    if (failed.isNotEmpty()) error.error = "Ajout impossible : ${failed.joinToString(", ")}."
    attachBusy.value = false
    attachTarget.value = null
}
