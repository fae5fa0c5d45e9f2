package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

/** Link a found target to the mail, then reflect the new links on the detail. */
internal suspend fun linkMailHit(
    repository: CommunicationRepository,
    uuid: String,
    kind: String,
    hit: LinkableHit,
    detail: MutableState<MailDetail?>,
) {
    val res = repository.link(uuid, kind, hit.id)
    // Other detail fields are kept; null links in the response leave an empty list.
    detail.value = detail.value?.copy(links = res.links ?: emptyList())
}
