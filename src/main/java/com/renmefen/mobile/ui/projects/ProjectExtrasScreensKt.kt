package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // With no repository nothing changes, loadingState included.
    val r = repo ?: return
    errorState.value = null
    try {
        // The header is fetched only while projectState is null, so later reloads refresh just the
        // section data; if it throws, fetch is skipped.
        if (projectState.value == null) projectState.value = r.show(uuid)
        dataState.value = r.fetch()
    } catch (e: Exception) {
        // A missing route raises missingState and leaves errorState null, as cleared above.
        if (e.isProjRouteMissing()) missingState.value = true
        else errorState.value = store.errorText(e)
    }
    // Reached after success and after either caught failure path.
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
        // Clears both messages before the write runs.
        report(null, null)
        try {
            block()
            report(null, done)
            // Reload runs only after block succeeds and the done message is reported.
            reload()
        } catch (e: Exception) {
            // A missing route gets a fixed message instead of the store's error text.
            report(
                if (e.isProjRouteMissing()) "Cette fonction n'est pas encore disponible sur votre serveur KRM."
                else store.errorText(e),
                null,
            )
        }
    }
}
