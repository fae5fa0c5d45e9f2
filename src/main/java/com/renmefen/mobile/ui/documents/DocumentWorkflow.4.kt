package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.ApiException
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Read/write accessors for the send-log sheet's state holders.
internal fun readItems(items: MutableState<List<DocSendLog>?>): List<DocSendLog>? { return items.value }

private fun writeItems(items: MutableState<List<DocSendLog>?>, item: List<DocSendLog>) { items.value = item }

internal fun readError(error: MutableState<String?>): String? { return error.value }

private fun writeError(error: MutableState<String?>, err: String?) { error.value = err }

internal fun readBusy(busy: MutableState<Boolean>): Boolean { return busy.value }

private fun writeBusy(busy: MutableState<Boolean>, busy2: Boolean) { busy.value = busy2 }

internal fun readAdding(adding: MutableState<Boolean>): Boolean { return adding.value }

internal fun writeAdding(adding: MutableState<Boolean>, adding2: Boolean) { adding.value = adding2 }

internal fun readChannel(channel: MutableState<String>): String { return channel.value }

internal fun writeChannel(channel: MutableState<String>, channel2: String) { channel.value = channel2 }

internal fun readRecipient(recipient: MutableState<String>): String { return recipient.value }

internal fun writeRecipient(recipient: MutableState<String>, recipient2: String) { recipient.value = recipient2 }

internal fun readSubject(subject: MutableState<String>): String { return subject.value }

internal fun writeSubject(subject: MutableState<String>, subject2: String) { subject.value = subject2 }

internal fun readNotes(notes: MutableState<String>): String { return notes.value }

internal fun writeNotes(notes: MutableState<String>, notes2: String) { notes.value = notes2 }

internal fun readSentAt(sentAt: MutableState<String>): String { return sentAt.value }

private fun writeSentAt(sentAt: MutableState<String>, sentAt2: String) { sentAt.value = sentAt2 }

private fun readPicking(picking: MutableState<Boolean>): Boolean { return picking.value }

internal fun writePicking(picking: MutableState<Boolean>, picking2: Boolean) { picking.value = picking2 }

private fun readConfirmDelete(confirmDelete: MutableState<DocSendLog?>): DocSendLog? { return confirmDelete.value }

internal fun writeConfirmDelete(confirmDelete: MutableState<DocSendLog?>, delete: DocSendLog?) { confirmDelete.value = delete }

private fun docSendLogsSheetFailed(onRouteMissing: () -> Unit, store: AuthStore, error: MutableState<String?>, e: Exception) {
    // A missing-route ApiException goes to onRouteMissing instead of the sheet; error then stays
    // null, since callers cleared it first.
    if (e is ApiException && e.isRouteMissing) {
        onRouteMissing()
    } else {
        writeError(error, store.errorText(e))
    }
}

internal fun docSendLogsSheetSave(                    repo: DocumentRepository?, scope: CoroutineScope, uuid: String, onChanged: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    channel: MutableState<String>, sentAt: MutableState<String>, recipient: MutableState<String>, subject: MutableState<String>, notes: MutableState<String>,
    items: MutableState<List<DocSendLog>?>, adding: MutableState<Boolean>,
    onRouteMissing: () -> Unit, store: AuthStore
) {
    // With no repository the save does nothing and leaves busy and error untouched.
    val r = repo ?: return
    scope.launch {
        writeBusy(busy, true)
        // Clears any earlier message before the request.
        writeError(error, null)
        try {
            // Optional fields are trimmed and sent as null when blank, so "  " becomes null and "
            // a " becomes "a"; channel and sentAt are sent untrimmed.
            val resp = r.addSendLog(uuid, readChannel(channel), readSentAt(sentAt), readRecipient(recipient).trim().ifBlank { null }, readSubject(subject).trim().ifBlank { null }, readNotes(notes).trim().ifBlank { null })
            // The list is replaced by the server's returned list, with null items shown as empty.
            // Recipient, subject and notes are reset, but channel and sentAt are kept for the next
            // entry; onChanged runs only on success.
            writeItems(items, resp.items ?: emptyList()); writeAdding(adding, false); writeRecipient(recipient, ""); writeSubject(subject, ""); writeNotes(notes, ""); onChanged()
        } catch (e: Exception) { docSendLogsSheetFailed(onRouteMissing, store, error, e) }
        // Reached after success or a caught failure, so busy is cleared either way.
        writeBusy(busy, false)
    }
}

internal fun docSendLogsSheetDelete(                r: DocumentRepository?, scope: CoroutineScope, uuid: String, onChanged: () -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    items: MutableState<List<DocSendLog>?>,
    onRouteMissing: () -> Unit, store: AuthStore, l: DocSendLog
) {
    val rr = r ?: return
    scope.launch {
        writeBusy(busy, true)
        writeError(error, null)
        try {
            val resp = rr.deleteSendLog(uuid, l.id)
            // Items come from the response rather than removing l locally, so the sheet matches
            // the server.
            writeItems(items, resp.items ?: emptyList()); onChanged()
        } catch (e: Exception) { docSendLogsSheetFailed(onRouteMissing, store, error, e) }
        writeBusy(busy, false)
    }
}
