/*
 * Reloads a document through load while the refreshing flag is raised.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Rafraîchissement du dossier. */
suspend fun refreshDetail(
    refreshing: MutableState<Boolean>,
    repo: DocumentRepository,
    documentUuid: String,
    store: AuthStore,
    loadError: MutableState<String?>,
    documentRecord: MutableState<DocDetail?>,
    loading: MutableState<Boolean>,
) {
    // Set before load so the flag is up while it suspends.
    refreshing.value = true
    load(
        repo = repo,
        uuid = documentUuid,
        store = store,
        error = loadError,
        detail = documentRecord,
        loading = loading,
    )
    // Cleared only if load returns normally; an exception leaves it true.
    refreshing.value = false
}
