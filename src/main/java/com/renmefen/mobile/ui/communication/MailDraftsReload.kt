/*
 * Reloads the mail drafts into the given Compose states, then calls refreshHome on the store.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

private suspend fun reloadMailDrafts(
    repository: CommunicationRepository,
    store: AuthStore,
    items: MutableState<List<MailDraftItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>
) {
    loadMailDrafts(repository, store, items, loading, error, status)
    // Runs only after loadMailDrafts has returned, because both are sequential suspend calls.
    store.refreshHome()
}
