/*
 * Builds the items of a project's overflow menu, showing each one only when the caller passes its
 * permission flag. Every item first sets overflowState to false to close the menu, then does its
 * action. Edit, Delete and Archive each set a state flag that the caller reacts to: editing mode,
 * or a delete or archive confirmation. PDF instead calls projectDetailScreenOpenPdf right away and
 * hands it the shared busy, error, info, detail, loading and missing state holders. No delete or
 * archive is performed from this menu; it only raises a confirmation flag.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.ProjectDetailScreenMenuContent(
    canEdit: Boolean,
    canPdf: Boolean,
    repo: ProjectRepository,
    scope: CoroutineScope,
    detailState: MutableState<ProjectDetail?>,
    uuid: String,
    store: AuthStore,
    missingState: MutableState<Set<String>>,
    context: Context,
    canDeleteProject: Boolean,
    canArchive: Boolean,
    overflowState: MutableState<Boolean>,
    editingProjectState: MutableState<Boolean>,
    busyActionState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    confirmDeleteProjectState: MutableState<Boolean>,
    detail: ProjectDetail?,
    confirmArchiveState: MutableState<Boolean>,
) {
    // Edit only switches editingProjectState on. Nothing is loaded or saved from here.
    if (canEdit) {
        DropdownMenuItem(text = { Text("Edit") }, onClick = {
            overflowState.value = false
            editingProjectState.value = true
        }, leadingIcon = { Icon(Icons.Filled.Edit, null) })
    }
    if (canPdf) {
        // The menu is closed before the PDF call starts. All the state holders are passed to
        // projectDetailScreenOpenPdf as they are.
        DropdownMenuItem(text = { Text("PDF") }, onClick = {
            overflowState.value = false
            projectDetailScreenOpenPdf(uuid, context, repo, scope,
                busyActionState, store, errorState, infoState, detailState, loadingState, missingState)
        }, leadingIcon = { Icon(Icons.Filled.Share, null) })
    }
    // canDeleteProject comes already computed by the caller from detail, write access and the
    // missing set. Here it only decides whether the item appears.
    if (canDeleteProject) {
        DropdownMenuItem(text = { Text("Delete") }, onClick = {
            overflowState.value = false
            confirmDeleteProjectState.value = true
        }, leadingIcon = { Icon(Icons.Filled.Delete, null) })
    }
    if (canArchive) {
        // The archive label and icon both depend on detail, which may still be null. Both helpers
        // receive it unchanged.
        DropdownMenuItem(text = { ProjectDetailScreenArchiveText(detail) }, onClick = {
            overflowState.value = false
            confirmArchiveState.value = true
        }, leadingIcon = { ProjectDetailScreenArchiveIcon(detail) })
    }
}
