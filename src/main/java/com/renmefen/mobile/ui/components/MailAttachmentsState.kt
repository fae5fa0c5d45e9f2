package com.renmefen.mobile.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Hoisted state holder for the mail-attachments picker. It owns the current
 * customer and the combined chip list ([items], local + portal-linked in user
 * order).
 *
 * The customer is backed by a Compose snapshot property so [customerUuid] can be
 * read and reset directly; `items` is a `SnapshotStateList`, so reads of either
 * trigger recomposition.
 */
class MailAttachmentsState(customerUuid: String?) {
    /** The chosen customer, or null while none is selected. */
    var customerUuid: String? by mutableStateOf(customerUuid)

    /** Combined local + portal-linked attachment chips, in the user's chosen order. */
    val items = mutableStateListOf<MailAttachmentItem>()

    /** Add [item], skipping a duplicate of an already-present attachment ([MailAttachmentItem.key]). */
    fun add(item: MailAttachmentItem) {
        // Keeps one chip per key, so picking the same attachment again changes nothing and the
        // first position is kept.
        if (items.none { it.key == item.key }) items.add(item)
    }

    /** Remove the chip identified by [item]. */
    fun remove(item: MailAttachmentItem) {
        // Matches by key rather than by instance, so an equal-key item removes the chip, and an
        // absent key leaves the list unchanged.
        items.removeAll { it.key == item.key }
    }

    /** Number of locally added (device-uploaded) attachments. */
    val localCount: Int get() = items.count { it is MailAttachmentItem.Local }

    /** Total bytes of locally added (device-uploaded) attachments. */
    val localBytes: Long get() = items.sumOf { (it as? MailAttachmentItem.Local)?.bytes?.size?.toLong() ?: 0L }
}
