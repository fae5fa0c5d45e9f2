package com.renmefen.mobile.ui.shell

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Loads the assistant conversation attached to [mail], if there is one, into
 * [conversation] while it still focuses the same mail. Then sends [p], when
 * given, as long as the mail is still focused and nothing is being sent.
 */
internal suspend fun askAboutMail(
    mail: JulesMailFocus,
    repo: AssistantRepository,
    gen: Int,
    conversation: JulesConversation,
    p: String?,
    scope: CoroutineScope,
    errorText: (Throwable) -> String,
) {
    // Best-effort lookup: a failure here must not prevent the send below.
    // Cancellation is still rethrown.
    try {
        run lookup@{
            // A mail without an id skips the lookup, but the send below can still run.
            val matches = repo.conversations("communication", "inbound_mail", mail.id ?: return@lookup).items.orEmpty()
            // Only the first matching conversation is used; no match leaves the conversation
            // untouched.
            val conv = matches.firstOrNull() ?: return@lookup
            val messages = repo.messages(conv.id).items.orEmpty()
            // Only load when the generation is unchanged and the conversation
            // still focuses the same mail.
            if (gen == conversation.generation && conversation.mailFocus?.uuid == mail.uuid) {
                conversation.job = null
                conversation.load(conv.id, messages, mail.uuid)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Lookup failures are ignored.
    }

    // Send only while the same mail is focused and no other send is running.
    if (p != null && conversation.mailFocus?.uuid == mail.uuid && !conversation.sending) {
        // Unlike the load above, this check ignores the generation, so only the focused mail
        // decides whether the send runs.
        conversation.send(scope, repo, p, null, errorText)
    }
}
