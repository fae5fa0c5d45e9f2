package com.renmefen.mobile.ui.projects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.LazyListScope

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

private fun LazyListScope.materialsItems(
    store: AuthStore,
    filterDelegate: MutableState<String>,
    editingDelegate: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>,
    repo: ProjectRepository,
    scope: CoroutineScope,
    uuid: String,
    p: ProjectDetail?,
    materials: List<ProjectMaterial>,
    reload: () -> Unit,
    report: (Any?, Any?) -> Unit,
) {
    val canValidate = p != null && p.allows(store, "materials_validate")
    item { with(ProjectMaterialsFilterRow(materials, filterDelegate)) { Content() } }
    // An empty filter shows every material; otherwise only those with the selected status.
    val shown = materials.filter { filterValue(filterDelegate).isEmpty() || it.status == filterValue(filterDelegate) }
    // When no material passes the filter, a blank full-width row stands in for the list.
    if (shown.isEmpty()) item { Box(Modifier.fillMaxWidth()) }
    // Updating needs a loaded project, full write access and either the material-level or the
    // project-level permission; a null project disables it.
    val matUpd = p != null && projectsFullWrite(store) && p.allowsOr(store, "materials_update", "projects.update")
    val matDel = p != null && projectsFullWrite(store) && p.allowsOr(store, "materials_delete", "projects.delete")
    // Rows are keyed by material id, so ids in the shown list must be unique; Compose rejects
    // duplicate keys in a lazy list.
    items(shown, key = { it.id }) { material ->
        ProjectMaterialRow(material, p, matUpd, matDel, reload, editingDelegate, canValidate, repo, scope, store, report, uuid)
    }
}

/**
 * The dialog state is cleared before reload runs, so the dialog closes even if reload throws.
 */
private fun addingDismissAndReload(reload: () -> Unit, addingDelegate: MutableState<Pair<ProjectDetail, () -> Unit>?>) {
    setAdding(addingDelegate, null)
    reload()
}

/**
 * Clears the edit target before reload, so the dialog closes even if reload throws.
 */
private fun editingDismissAndReload(reload: () -> Unit, editingDelegate: MutableState<Triple<ProjectDetail, ProjectMaterial, () -> Unit>?>) {
    setEditing(editingDelegate, null)
    reload()
}
