package com.renmefen.mobile.ui.documents

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.MailAttachmentsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// État mutable du formulaire Envoyer — lu/écrit via les helpers nommés.
private fun readCtx(state: MutableState<DocSendContext?>): DocSendContext? = state.value
private fun writeCtx(state: MutableState<DocSendContext?>, context: DocSendContext?) { state.value = context }

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun writeLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readAccount(state: MutableState<Long?>): Long? = state.value
private fun writeAccount(state: MutableState<Long?>, value: Long?) { state.value = value }


private fun readBody(state: MutableState<String>): String = state.value
private fun writeBody(state: MutableState<String>, value: String) { state.value = value }

private fun readAttachPdf(state: MutableState<Boolean>): Boolean = state.value
private fun writeAttachPdf(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSending(state: MutableState<Boolean>): Boolean = state.value
private fun writeSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ===================================================================
//  FICHE DE DOCUMENT
// ===================================================================

// Envoi effectif.
private fun sendDocument(
    canSend: Boolean,
    scope: CoroutineScope,
    accountState: MutableState<Long?>,
    repo: DocumentRepository,
    uuid: String,
    to: SnapshotStateList<String>,
    attachments: MailAttachmentsState,
    onSent: (DocDetail) -> Unit,
    store: AuthStore,
    sendingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
    attachPdfState: MutableState<Boolean>,
) {
    // Without a selected account the call returns silently: nothing is launched and no error is
    // shown.
    val account = readAccount(accountState) ?: return
    if (!canSend) return
    scope.launch {
        // A previous error is cleared before each attempt, so only the outcome of this send is
        // shown.
        writeSending(sendingState, true); writeError(errorState, null)
        try {
            // Recipients are copied into a plain list and subject and body are trimmed before the
            // request is built.
            val req = DocSendBody(
                account, to.toList(),
                readSubject(subjectState).trim(), readBody(bodyState).trim(),
                readAttachPdf(attachPdfState),
            )
            val updated = repo.send(uuid, req, attachments.items.toList())
            // Reached only when send returns without throwing.
            onSent(updated)
        } catch (e: Exception) { writeError(errorState, store.errorText(e)) }
        // Runs after a successful send and after a caught failure alike, so the form leaves the
        // sending state either way.
        writeSending(sendingState, false)
    }
}
