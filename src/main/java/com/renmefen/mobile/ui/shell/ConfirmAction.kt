package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiException

import java.util.concurrent.CancellationException

/**
 * Confirms the pending action identified by [token] on the server and records
 * the outcome on the action at [index] of the local message [localId].
 */
internal suspend fun confirmAction(
    repo: AssistantRepository,
    token: String,
    viaVoice: Boolean,
    conversation: JulesConversation,
    errorText: (Throwable) -> String,
    localId: Long,
    index: Int,
) {
    try {
        // Any failure here, API or not, lands in the catch below and marks the action.
        val (resp, reaction) = repo.confirm(token, viaVoice)
        // A blank open URL is recorded as null, and a missing reaction falls back to a default
        // text.
        conversation.setActionStatus(
            localId,
            index,
            JulesActionStatus.DONE,
            reaction ?: "Action exécutée.",
            resp.open?.url?.takeIf { it.isNotBlank() },
            resp.journal,
        )
        // Set only on success; pending and failed outcomes leave it unchanged.
        conversation.doneAt = System.currentTimeMillis()
    } catch (e: CancellationException) {
        // Rethrown before the general catch so a cancelled coroutine never marks the action
        // FAILED.
        throw e
    } catch (e: Exception) {
        val apiEx = e as? ApiException
        // A voice confirmation refused by the server leaves the action pending
        // so it can still be confirmed with the button.
        if (viaVoice && apiEx?.code == "AI_VOICE_CONFIRM_FORBIDDEN") {
            conversation.setActionStatus(localId, index, JulesActionStatus.PENDING)
            conversation.note(apiEx.message ?: "Confirmez avec le bouton « Confirmer ».")
        } else {
            // Server errors keep their own message; other exceptions go through errorText.
            conversation.setActionStatus(
                localId,
                index,
                JulesActionStatus.FAILED,
                apiEx?.message ?: errorText(e),
            )
        }
    }
}
