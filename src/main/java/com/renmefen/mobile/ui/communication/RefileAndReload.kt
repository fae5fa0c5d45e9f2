/*
 * Refiles a mail under a name, then reloads its detail through loadMailDetail with the screen's
 * shared error, detail and loading states.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Re-attach the mail under [name], then reload the detail. */
internal suspend fun refileAndReload(
    repository: CommunicationRepository,
    uuid: String,
    name: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<MailDetail?>,
    loading: MutableState<Boolean>,
) {
    // If refiling throws, the reload never runs.
    repository.refile(uuid, name)
    loadMailDetail(repository, uuid, store, error, detail, loading)
}
