/*
 * Approves a mail draft from its confirmation button. A click closes the confirmation, then, if a
 * draft is loaded, passes draftSheetRun an approve call and the success message to show.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

@Composable
private fun DraftSheetApproveButton(
    repo: CommunicationRepository,
    scope: CoroutineScope,
    onDone: (String) -> Unit,
    store: AuthStore,
    id: Long,
    confirmSend_: MutableState<Boolean>,
    draft: MutableState<MailDraftDetail?>,
    subject: MutableState<String>,
    body: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The confirmation flag is cleared before the null check, so it closes even when no draft is
    // loaded.
    TextButton(onClick = {
        confirmSend_.value = false
        val x = draft.value ?: return@TextButton
        draftSheetRun(repo, scope, onDone, store, busy, error, {
            // Only the fields edited by the reviewer are sent; unchanged ones go as null.
            it.approve(
                id,
                subject.value.takeIf { it != x.subject },
                body.value.takeIf { it != x.bodyText },
                null,
            )
        }, "E-mail envoyé")
    }) { DraftSheetApproveLabel() }
}
