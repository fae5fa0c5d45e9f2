/*
 * Loads a GED folder listing into Compose state, and wraps changes so that each successful one is
 * followed by a reload and a snackbar. gedBrowserLoad fetches page 1, then further file pages up
 * to filePages, and publishes the merged view. gedBrowserPerform runs an action, then calls
 * gedBrowserLoad and gedBrowserFlash. gedBrowserBulkDelete builds on gedBrowserPerform and ends
 * with gedBrowserEndMulti. All of them read and write MutableState holders passed in by the
 * calling screen.
 */
package com.renmefen.mobile.ui.ged

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Charge le dossier [folderId] : la page 1 puis les pages de fichiers déjà ouvertes
 * ([filePages]), fusionnées. Un 403 marque le dossier comme restreint.
 */
internal suspend fun gedBrowserLoad(
    repo: GedRepository?, controls: ListControls, folderId: Long?, store: AuthStore,
    data: MutableState<GedBrowse?>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    type: MutableState<String?>, filePages: MutableState<Int>,
    restricted: MutableState<Boolean>,
) {
    // Without a repository this returns before touching any state, so error and loading keep their
    // current values.
    val r = repo ?: return
    error.value = null
    try {
        var view = r.browse(folderId, query.value, type.value, 1, controls.params())
        // Re-fetches the file pages already shown, so a reload keeps the list length. With
        // filePages = 3, pages 2 and 3 are requested only while the merged view still reports
        // hasMoreFiles. With filePages = 1 the range is empty and only page 1 is loaded.
        for (p in 2..filePages.value) {
            if (!view.hasMoreFiles) break
            view = view.appending(r.browse(folderId, query.value, type.value, p, controls.params()))
        }
        // The list controls are fed from the merged view before that view is published.
        controls.absorb(view.facets, view.sortOptions, view.meta, view.summary)
        data.value = view
        restricted.value = false
    } catch (e: Exception) {
        // Cancellation is rethrown, so a relaunched load ends silently instead of showing an
        // error.
        if (e is CancellationException) throw e
        // A 403 clears the data and sets restricted without any error text. Any other failure
        // keeps the previous data and only sets error.
        if (e is ApiException && e.status == 403) {
            restricted.value = true
            data.value = null
        } else {
            error.value = store.errorText(e)
        }
    }
    // This is reached after success and after handled failures, so the spinner stops either way.
    loading.value = false
}

/** Message bref en snackbar, sans bloquer l'appelant. */
internal fun gedBrowserFlash(scope: CoroutineScope, snackbar: SnackbarHostState, message: String) {
    scope.launch { snackbar.showSnackbar(message) }
}

/**
 * Exécute [action], puis recharge le dossier et affiche [message] ; un échec va dans [error]
 * (sans rechargement ni message).
 */
internal suspend fun gedBrowserPerform(
    store: AuthStore, repo: GedRepository?, controls: ListControls, folderId: Long?,
    data: MutableState<GedBrowse?>, loading: MutableState<Boolean>,
    error: MutableState<String?>, query: MutableState<String>,
    type: MutableState<String?>, filePages: MutableState<Int>,
    restricted: MutableState<Boolean>, scope: CoroutineScope, snackbar: SnackbarHostState,
    message: String, action: suspend () -> Unit,
) {
    try {
        action()
        // This runs only when action returned normally, so a throwing action skips both the reload
        // and the snackbar.
        gedBrowserLoad(repo, controls, folderId, store, data, loading, error, query, type, filePages, restricted)
        gedBrowserFlash(scope, snackbar, message)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        error.value = gedActionError(e) { store.errorText(it) }
    }
}

/** Quitte la sélection multiple et vide les deux sélections. */
internal fun gedBrowserEndMulti(
    multi: MutableState<Boolean>, selFiles: MutableState<Set<String>>, selFolders: MutableState<Set<Long>>,
) {
    multi.value = false
    selFiles.value = emptySet()
    selFolders.value = emptySet()
}

/**
 * Suppression groupée : les fichiers cochés vont à la corbeille, les dossiers cochés sont
 * supprimés ; puis rechargement et sortie de la sélection.
 */
internal suspend fun gedBrowserBulkDelete(
    repo: GedRepository?, data: MutableState<GedBrowse?>,
    selFiles: MutableState<Set<String>>, selFolders: MutableState<Set<Long>>,
    multi: MutableState<Boolean>, lc: ListControls, folderId: Long?, store: AuthStore,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    query: MutableState<String>, type: MutableState<String?>,
    filePages: MutableState<Int>, restricted: MutableState<Boolean>,
    scope: CoroutineScope, snackbar: SnackbarHostState,
) {
    // The selections are copied before the action runs, so the count in the message matches what
    // was checked at the call. For example, 2 files and 1 folder give "3 élément(s) supprimé(s)".
    val files = selFiles.value.toList()
    val folders = selFolders.value.toList()
    gedBrowserPerform(
        store, repo, lc, folderId, data, loading, error, query, type, filePages, restricted, scope, snackbar,
        "${files.size + folders.size} élément(s) supprimé(s)",
    ) {
        // Files are handled first, then folders. The first failure stops the loop: earlier
        // deletions stay done and no reload follows.
        files.forEach { repo!!.trash(it) }
        folders.forEach { repo!!.deleteFolder(it) }
    }
    // This runs after gedBrowserPerform returns, whether the action succeeded or its failure went
    // into error.
    gedBrowserEndMulti(multi, selFiles, selFolders)
}
