/*
 * Loads and edits data for project sub-screens, holding every result in Compose MutableState
 * values that the screen reads. reloadProjSubScreen fetches the project header only when none is
 * held yet, then the section data, and sorts failures into a missing-route flag or an error text.
 * projRun clears the report, runs a write block, then reports the done text and calls reload on
 * success, or reports an error. materialsItems filters the materials by status and works out the
 * update, delete and validate rights from the loaded project and the store. Small helpers read or
 * set the adding, editing and filter states.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.foundation.lazy.LazyListScope

// Loading routine for the project sub-screens, plus the helpers that launch a reload
// or run an action with error reporting.
//
// Members used here that are declared elsewhere:
// class ProjectDetail
// suspend fun ProjectRepository.show(uuid: String): ProjectDetail
// fun AuthStore.errorText(e: Throwable): String
// fun isProjRouteMissing(e: Throwable): Boolean

/** Loads the project header (once) and then the section data; a missing route
 *  sets [missingState] instead of reporting an error. */
private suspend fun <T> reloadProjSubScreen(
    repo: ProjectRepository?,
    uuid: String,
    fetch: suspend ProjectRepository.() -> T,
    store: AuthStore,
    errorState: MutableState<String?>,
    projectState: MutableState<ProjectDetail?>,
    dataState: MutableState<T?>,
    missingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
) {
    // With no repository the function returns before changing any state, so loadingState keeps its
    // current value.
    val r = repo ?: return
    // Clears the previous error first, so a stale message does not stay after a successful reload.
    errorState.value = null
    try {
        // Later reloads reuse the held header and refetch only the section data; if show throws,
        // fetch is skipped.
        if (projectState.value == null) projectState.value = r.show(uuid)
        dataState.value = r.fetch()
    } catch (e: Exception) {
        // A missing route sets the flag instead of an error text, so errorState stays null for
        // that case.
        if (e.isProjRouteMissing()) missingState.value = true
        else errorState.value = store.errorText(e)
    }
    // Reached after both success and a caught failure, so loading ends either way.
    loadingState.value = false
}

/** Launches a project sub-screen reload. */
private fun launchReload(
    scope: CoroutineScope,
    repo: ProjectRepository?,
    uuid: String,
    fetch: suspend ProjectRepository.() -> Any?,
    store: AuthStore,
    errorState: MutableState<String?>,
    projectState: MutableState<ProjectDetail?>,
    dataState: MutableState<Any?>,
    missingState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
) {
    // Returns at once; the reload runs later on the given scope.
    scope.launch {
        reloadProjSubScreen(repo, uuid, fetch, store, errorState, projectState, dataState, missingState, loadingState)
    }
}

/** Wraps a write call with the shared success/error report + reload. */
internal fun projRun(
    scope: CoroutineScope,
    store: AuthStore,
    report: (err: String?, info: String?) -> Unit,
    done: String,
    reload: () -> Unit,
    block: suspend () -> Unit,
) {
    scope.launch {
        // Clears both the error and the info slots before the block runs.
        report(null, null)
        try {
            block()
            // The done text and reload come only after the block succeeds, so a failure leaves the
            // screen data as it was.
            report(null, done)
            reload()
        } catch (e: Exception) {
            // A missing route gets a fixed message; other errors are formatted by store.errorText.
            report(
                if (e.isProjRouteMissing()) "Cette fonction n'est pas encore disponible sur votre serveur KRM."
                else store.errorText(e),
                null,
            )
        }
    }
}

private fun addingValue(addingDelegate: MutableState<Pair<ProjectDetail, () -> Unit>?>): Pair<ProjectDetail, () -> Unit>? {
    return addingDelegate.value
}

private fun setAdding(addingDelegate: MutableState<Pair<ProjectDetail, () -> Unit>?>, pair: Pair<ProjectDetail, () -> Unit>?) {
    addingDelegate.value = pair
}

private fun editingValue(editingDelegate: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>): Triple<ProjectDetail, ProjectMaterial, () -> Unit>? {
    return editingDelegate.value
}

public fun setEditing(editingDelegate: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>, triple: Triple<ProjectDetail, ProjectMaterial, () -> Unit>?) {
    editingDelegate.value = triple
}

public fun filterValue(filterDelegate: MutableState<String>): String {
    return filterDelegate.value
}

public fun setFilter(filterDelegate: MutableState<String>, s: String) {
    filterDelegate.value = s
}

internal fun LazyListScope.materialsItems(
    store: AuthStore,
    filterDelegate: MutableState<String>,
    editingDelegate: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>,
    repo: ProjectRepository?,
    scope: CoroutineScope,
    uuid: String,
    p: ProjectDetail?,
    materials: List<ProjectMaterial>,
    reload: () -> Unit,
    report: (String?, String?) -> Unit,
) {
    // With no project loaded yet (p null) validation is off.
    val canValidate = p != null && p.allows(store, "materials_validate")
    item { with(ProjectMaterialsFilterRow(materials, filterDelegate)) { Content() } }
    // An empty filter shows every material; otherwise only those with the selected status.
    val shown = materials.filter { filterValue(filterDelegate).isEmpty() || it.status == filterValue(filterDelegate) }
    // Adds a full-width placeholder row when no material matches.
    if (shown.isEmpty()) item { Box(Modifier.fillMaxWidth()) }
    // Update needs full write access and either of the two named permissions; matDel follows the
    // same rule.
    val matUpd = p != null && projectsFullWrite(store) && p.allowsOr(store, "materials_update", "projects.update")
    val matDel = p != null && projectsFullWrite(store) && p.allowsOr(store, "materials_delete", "projects.delete")
    // Keying by id lets each row keep its state when the filter changes.
    items(shown, key = { it.id }) { material ->
        ProjectMaterialRow(material, p, matUpd, matDel, reload, editingDelegate, canValidate, repo, scope, store, report, uuid)
    }
}

private fun addingDismissAndReload(reload: () -> Unit, addingDelegate: MutableState<Pair<ProjectDetail, () -> Unit>?>) {
    // Clears the dialog state before reload runs.
    setAdding(addingDelegate, null)
    reload()
}

private fun editingDismissAndReload(reload: () -> Unit, editingDelegate: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>) {
    setEditing(editingDelegate, null)
    reload()
}
