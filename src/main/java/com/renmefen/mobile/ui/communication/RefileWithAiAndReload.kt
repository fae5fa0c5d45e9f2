/*
 * Refiles a mail by AI through the repository, then reloads its detail with loadMailDetail and the
 * screen's error, detail and loading states.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Re-attach a mail with AI, then reload the detail. */
internal suspend fun refileWithAiAndReload(
    repository: CommunicationRepository,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    detail: MutableState<MailDetail?>,
    loading: MutableState<Boolean>,
) {
    // The reload starts only after this call returns.
    repository.refileWithAi(uuid)
    loadMailDetail(repository, uuid, store, error, detail, loading)
}
