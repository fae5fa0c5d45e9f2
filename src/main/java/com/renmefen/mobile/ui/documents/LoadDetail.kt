/*
 * Loads a document's detail by delegating to load, mapping this screen's state names onto its
 * parameters.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Chargement du dossier. */
suspend fun loadDetail(
    repo: DocumentRepository,
    documentUuid: String,
    store: AuthStore,
    loadError: MutableState<String?>,
    documentRecord: MutableState<DocDetail?>,
    loading: MutableState<Boolean>,
) {
    // Named arguments keep loadError and documentRecord bound to error and detail.
    load(
        repo = repo,
        uuid = documentUuid,
        store = store,
        error = loadError,
        detail = documentRecord,
        loading = loading,
    )
}
