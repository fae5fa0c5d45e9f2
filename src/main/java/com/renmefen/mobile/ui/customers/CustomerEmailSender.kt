/*
 * Sends a customer email through the repository, building the payload from form state and
 * reporting progress and errors through the passed state holders.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.MailAttachmentsState

internal suspend fun sendCustomerEmail(
    repository: CustomerReadRepository,
    customerUuid: String,
    recipients: SnapshotStateList<String>,
    attachments: MailAttachmentsState,
    onSent: () -> Unit,
    store: AuthStore,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    accountId: MutableState<Long?>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    busy.value = true
    // Clears any earlier error so a retry starts clean.
    error.value = null
    try {
        // The subject is trimmed, the body is converted from plain text to HTML, and recipients
        // and attachments are copied into plain lists.
        repository.sendEmail(
            customerUuid,
            mapOf(
                "account_id" to accountId.value,
                "to" to recipients.toList(),
                "subject" to subject.value.trim(),
                "body" to plainToHtml(body.value),
            ),
            attachments.items.toList(),
        )
        // Runs only when the send call returns without throwing.
        onSent()
    } catch (e: Exception) {
        error.value = customerWriteError(store, e)
    }
    // Reached after success or a caught Exception, so busy is reset either way.
    busy.value = false
}
