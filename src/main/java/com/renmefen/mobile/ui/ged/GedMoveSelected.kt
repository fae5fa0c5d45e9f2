package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

import kotlinx.coroutines.CoroutineScope

/**
 * Déplacement de la sélection vers un dossier cible. Seuls les FICHIERS cochés sont déplacés
 * (le mobile ne déplace pas de dossier) : le message le mentionne. La sélection multiple est
 * refermée une fois l'opération terminée.
 */
internal suspend fun gedMoveSelected(
    target: Long?,
    nFolders: Int,
    selFiles: MutableState<Set<String>>,
    repository: GedRepository?,
    store: AuthStore,
    controls: ListControls,
    folderId: Long?,
    data: MutableState<GedBrowse?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    type: MutableState<String?>,
    filePages: MutableState<Int>,
    restricted: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    multi: MutableState<Boolean>,
    selFolders: MutableState<Set<Long>>,
) {
    // The selection is copied before the suspend call, so the move request keeps the files that
    // were checked when the action started.
    val req = selFiles.value.toList()
    // For example, three files with two folders checked gives "3 fichiers déplacés (les dossiers
    // restent en place…)".
    val msg = (if (req.size > 1) "${req.size} fichiers déplacés" else "Fichier déplacé") +
        (if (nFolders > 0) " (les dossiers restent en place : le mobile ne les déplace pas)" else "")
    gedBrowserPerform(store, repository, controls, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar, msg) {
        // Only file ids are sent. The folder selection never reaches move.
        repository!!.move(req, target)
    }
    // This runs after gedBrowserPerform returns and clears both selections.
    gedBrowserEndMulti(multi, selFiles, selFolders)
}
