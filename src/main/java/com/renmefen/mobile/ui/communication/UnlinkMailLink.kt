package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

/** Remove a link from the mail, then reflect the new links on the detail. */
internal suspend fun unlinkMailLink(
    repository: CommunicationRepository,
    uuid: String,
    link: MailLink,
    detail: MutableState<MailDetail?>,
) {
    val res = repository.unlink(uuid, link.linkId)
    // Only links change; null response links clear the list, and no detail stays null.
    detail.value = detail.value?.copy(links = res.links ?: emptyList())
}
