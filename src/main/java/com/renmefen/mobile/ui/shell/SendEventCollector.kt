package com.renmefen.mobile.ui.shell

import kotlinx.coroutines.flow.FlowCollector

/**
 * The receiving end of an assistant turn: each [JulesEvent] mutates the local
 * assistant message being streamed.
 */
internal class SendEventCollector(
    private val raw: StringBuilder,
    private val conversation: JulesConversation,
    private val replyId: Long,
    private val actions: MutableList<JulesPendingAction>,
    private val spoken: () -> Triple<String?, String?, Boolean?>,
    private val setSpoken: (Triple<String?, String?, Boolean?>) -> Unit,
    private val setStreamError: (String?) -> Unit,
    private val gen: Int,
    private val links: MutableList<JulesLink>,
    private val navigated: () -> Boolean,
    private val setNavigated: (Boolean) -> Unit,
) : FlowCollector<JulesEvent> {

    /**
     * Events share the caller's buffers and refs, so each one builds on the state earlier events
     * left. Every text-changing event re-renders from the whole raw buffer with streaming = true.
     * A later Error replaces an earlier one's message.
     */
    override suspend fun emit(ev: JulesEvent) {
        when (ev) {
            is JulesEvent.Start -> ev.conversationId?.let { conversation.setConversation(it) }
            is JulesEvent.Chunk -> {
                // raw keeps all text so far, so each chunk re-renders the full reply, not just the
                // new piece.
                raw.append(ev.content)
                renderReply(raw, conversation, replyId, gen, links, actions, spoken(), streaming = true)
            }

            // A tool started: show its progress message on the reply.
            is JulesEvent.ToolStart -> conversation.update(replyId) {
                // This replaces whatever text the reply shows until a later update changes it.
                it.copy(status = ev.message ?: "Consultation des données KRM…")
            }

            // A tool finished: clear the progress message.
            JulesEvent.ToolDone -> conversation.update(replyId) {
                it.copy(status = null)
            }

            // Agent steps update the reply's step list.
            is JulesEvent.Step, is JulesEvent.StepDone ->
                conversation.update(replyId) { it.copy(steps = JulesBlockLogic.applyStep(it.steps, ev)) }

            is JulesEvent.ServerAction -> {
                // Record the server's action and re-render the reply.
                actions.add(JulesPendingAction(ev.action))
                renderReply(raw, conversation, replyId, gen, links, actions, spoken(), streaming = true)
            }
            is JulesEvent.DirectAction -> {
                // Start, DirectAction and Done may each carry a conversation id; only non-null ids
                // are applied.
                ev.conversationId?.let { conversation.setConversation(it) }
                // Without streamed text, the action's label becomes the reply;
                // its link, if any, is added.
                if (raw.isEmpty()) raw.append(ev.label.orEmpty())
                // Blank URLs add no link.
                ev.url?.takeIf { it.isNotBlank() }?.let { links.add(JulesLink("Ouvrir", it)) }
                renderReply(raw, conversation, replyId, gen, links, actions, spoken(), streaming = true)
            }
            is JulesEvent.Done -> {
                ev.conversationId?.let { conversation.setConversation(it) }
                // Done only stores the speech fields and does not re-render.
                setSpoken(Triple(ev.speech, ev.speechConfirm, ev.voiceConfirmable))
            }
            is JulesEvent.Navigate -> {
                // Navigation runs first so the render that follows sees any change it makes to
                // links.
                applyNavigate(links, gen, conversation, ev.navigate, navigated, setNavigated)
                renderReply(raw, conversation, replyId, gen, links, actions, spoken(), streaming = true)
            }
            is JulesEvent.Error -> setStreamError(ev.message)
        }
    }
}
