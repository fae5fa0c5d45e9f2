/*
 * Builds a row of project actions: a conversation button when the messaging module is enabled, and
 * an overflow menu that hosts ProjectDetailScreenMenuContent. The edit, PDF and archive flags come
 * from the caller, but canDeleteProject is worked out here from detail, write access and
 * missingState. Whether the menu is open is held in overflowState: the MoreVert button sets it
 * true, and dismissing the menu or choosing any item sets it false. Every other state holder is
 * passed through to the menu content unchanged.
 */
package com.renmefen.mobile.ui.projects

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

@Composable
fun RowScope.ProjectDetailScreenRowContent(
    store: AuthStore,
    scope: CoroutineScope,
    uuid: String,
    nav: NavController,
    detail: ProjectDetail?,
    canArchive: Boolean,
    canPdf: Boolean,
    canEdit: Boolean,
    openingConvState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    primary: Color,
    missingState: MutableState<Set<String>>,
    overflowState: MutableState<Boolean>,
    repo: ProjectRepository,
    detailState: MutableState<ProjectDetail?>,
    context: Context,
    editingProjectState: MutableState<Boolean>,
    busyActionState: MutableState<Boolean>,
    infoState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    confirmDeleteProjectState: MutableState<Boolean>,
    confirmArchiveState: MutableState<Boolean>,
) {
    // The conversation button is present only when store.hasModule("messaging") returns true.
    if (store.hasModule("messaging")) {
        // The button is disabled whenever openingConvState is true, and the same flag goes to the
        // open call and the icon. While the flag stays set, a second tap cannot start another
        // open.
        IconButton(
            onClick = { projectDetailScreenOpenConversation(store, scope, openingConvState, uuid, nav, errorState) },
            enabled = !openingConvState.value
        ) {
            ProjectDetailScreenOpeningIcon(primary, openingConvState)
        }
    }
    // All four checks must pass: a loaded detail, full project write access, "delete" not in
    // missingState, and allowsOr granting "delete" or "projects.delete". For example, a null
    // detail gives false at once, because && short-circuits. That short-circuit is also what lets
    // detail be treated as non-null in allowsOr.
    val canDeleteProject = detail != null &&
        projectsFullWrite(store) &&
        !missingState.value.contains("delete") &&
        detail.allowsOr(store, "delete", "projects.delete")
    // Overflow menu, shown only when at least one action is available
    if ((canArchive || canPdf || canEdit) || canDeleteProject) {
        // The Box anchors the DropdownMenu to the MoreVert button so the menu opens next to it.
        Box {
            IconButton(onClick = { overflowState.value = true }) {
                Icon(Icons.Filled.MoreVert, null)
            }
            DropdownMenu(expanded = overflowState.value, onDismissRequest = { overflowState.value = false },
                containerColor = KrmTheme.cardBackground) {
                // The arguments are positional. Several share a type (Boolean or
                // MutableState<Boolean>), so swapping two of them would still compile but wire up
                // the wrong flag.
                ProjectDetailScreenMenuContent(
                    canEdit,
                    canPdf,
                    repo,
                    scope,
                    detailState,
                    uuid,
                    store,
                    missingState,
                    context,
                    canDeleteProject,
                    canArchive,
                    overflowState,
                    editingProjectState,
                    busyActionState,
                    errorState,
                    infoState,
                    loadingState,
                    confirmDeleteProjectState,
                    detail,
                    confirmArchiveState
                )
            }
        }
    }
}
