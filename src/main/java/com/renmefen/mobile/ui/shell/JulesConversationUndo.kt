/*
 * Reverts a journaled action through the repository, marks every card tied to that journal id as
 * undone and posts the outcome as a note; errors other than cancellation also become a note.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.ApiException
import java.util.concurrent.CancellationException

/**
 * Annule l'action journalisée, marque ses cartes comme annulées
 * et affiche le retour du serveur dans la conversation.
 */
internal suspend fun undoJulesConversation(
    repository: AssistantRepository,
    journalId: Long,
    conversation: JulesConversation,
    errorText: (Throwable) -> String,
) {
    try {
        val (result, message) = repository.undo(journalId)
        // Walks a copy of the list so that update calls can't disturb the iteration.
        conversation.messages.toList().forEach { current ->
            if (current.actions.any { it.journal?.id == journalId }) {
                conversation.update(current.localId) { updated ->
                    updated.copy(
                        actions = updated.actions.map { action ->
                            if (action.journal?.id == journalId)
                                action.copy(undone = true)
                            else action
                        }
                    )
                }
            }
        }
        // Falls back from the server message to the result item's undo message, then to the
        // conversation's "undone" text.
        conversation.note(message ?: result.item?.undoMessage ?: conversation.text("undone"))
    } catch (error: CancellationException) {
        // Rethrown so that cancellation isn't swallowed and shown as an error.
        throw error
    } catch (error: Exception) {
        conversation.note((error as? ApiException)?.message ?: errorText(error))
    }
}
