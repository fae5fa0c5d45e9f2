package com.renmefen.mobile.ui.shell

import java.util.concurrent.CancellationException

/**
 * Sends one turn — the chat call plus the stream-vs-unary degrade, rendering,
 * navigation, and screen-action dispatch that follow it.
 */
internal suspend fun runJulesSend(
    repo: AssistantRepository,
    msg: String,
    convAtSend: Long?,
    ctx: AiScreenContext?,
    fresh: Boolean,
    gen: Int,
    conversation: JulesConversation,
    replyId: Long,
    errorText: (Throwable) -> String,
) {
    val raw = StringBuilder()
    val links = mutableListOf<JulesLink>()
    val actions = mutableListOf<JulesPendingAction>()
    val uiActions = mutableListOf<JulesUiAction>()
    var streamError: String? = null
    // The delivered speech triple (speech, speechConfirm, voiceConfirmable); all null
    // until a meta or the unary response delivers it.
    var spoken: Triple<String?, String?, Boolean?> = Triple(null, null, null)
    // Auto-navigate at most once per turn, even if the unary fallback re-delivers the
    // navigate after a partial stream.
    var navigated = false
    try {
        // Consume the push. Degrade to the unary exchange ONLY if the stream could not
        // start — any other failure goes to the error path below and nothing is duplicated.
        var streamed = true
        try {
            repo.chatStream(msg, convAtSend, ctx, fresh).collect(
                SendEventCollector(
                    raw, conversation, replyId, actions, { spoken }, { spoken = it }, { streamError = it },
                    gen, links, { navigated }, { navigated = it },
                )
            )
        } catch (e: JulesStreamUnavailable) {
            streamed = false // connection error before any byte — degrade below
        }

        if (!streamed) {
            // Stream unavailable: fall back once to the unary exchange.
            val r = repo.chat(msg, convAtSend, ctx, fresh)
            r.conversationId?.let(conversation::setConversation)
            // Drops any partial streamed text so the unary reply replaces it rather than being
            // appended to it.
            raw.clear()
            raw.append(r.message?.content.orEmpty())
            links.addAll(r.actions.orEmpty().mapNotNull { JulesText.linkOf(it) })
            actions.addAll(r.serverActions.orEmpty().map { JulesPendingAction(it) })
            // Structured UI actions are collected only on the unary path, so a streamed turn
            // always falls back to parsing the reply text.
            uiActions.addAll(r.actions.orEmpty().mapNotNull { JulesScreenLogic.uiActionOf(it) })
            spoken = Triple(
                r.speech?.takeIf { it.isNotBlank() },
                r.speechConfirm?.takeIf { it.isNotBlank() },
                r.voiceConfirmable,
            )
            // Unary delivers navigate in the response — fire it the same way.
            JulesNavigate.fromMap(r.navigate)?.let { applyNavigate(links, gen, conversation, it, { navigated }, { navigated = it }) }
        }
        // Screen actions. The reply text is parsed only when the backend did NOT return
        // structured actions; dispatch happens only for the current turn, via
        // [handleScreenActions], which returns the notes to post.
        val uiVerdicts = if (uiActions.isEmpty()) JulesScreenLogic.parse(raw.toString()) else uiActions
        // A turn superseded by a newer generation dispatches nothing and posts no notes.
        val results = if (gen == conversation.generation) {
            conversation.handleScreenActions(uiVerdicts, ctx?.screenSnapshot, replyId, actions)
        } else {
            emptyList()
        }
        // Final render (streaming=false).
        renderReply(raw, conversation, replyId, gen, links, actions, spoken, streaming = false)
        // Notes are posted after the final render, so they follow the finalized reply.
        for (note in results) conversation.note(note)

        // The turn went through — the next send continues this conversation instead of
        // starting a fresh one.
        if (gen == conversation.generation) conversation.newConversationNext = false
        // The stream reported an error — surface it now the reply bubble is finalized.
        streamError?.let { conversation.error = it }
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic catch so coroutine cancellation ends the turn quietly
        // instead of being shown as a turn error.
        throw e
    } catch (e: Exception) {
        // The turn failed — show the reason, unwrapping a stream-unavailable cause.
        conversation.error = errorText((e as? JulesStreamUnavailable)?.cause ?: e)
        renderReply(raw, conversation, replyId, gen, links, actions, spoken, streaming = false)
    } finally {
        // This runs on success, failure and cancellation alike, so the reply bubble never stays
        // marked as streaming.
        finishReply(conversation, replyId, gen)
    }
}

/** Settle the streaming reply + clear sending — unless a new turn already did. */
private fun finishReply(conversation: JulesConversation, replyId: Long, gen: Int) {
    conversation.update(replyId) { m -> m.copy(streaming = false, status = null) }
    // A reply that settled empty would linger as a blank bubble — reap it.
    conversation.messages.find { it.localId == replyId }?.let { settled ->
        if (settled.content.isBlank() && settled.actions.isEmpty() && settled.links.isEmpty()) {
            // Removed only when content, actions and links are all empty, so a reply made only of
            // cards is kept.
            conversation.messages.remove(settled)
        }
    }
    // A newer turn owns the sending flag, so a stale turn must not clear it.
    if (gen == conversation.generation) conversation.sending = false
}

/** Render the cumulative [raw] into the reply bubble and hand it to the reply listener.
 * Called per segment and once finally. */
internal fun renderReply(
    raw: StringBuilder,
    conversation: JulesConversation,
    replyId: Long,
    gen: Int,
    links: List<JulesLink>,
    actions: List<JulesPendingAction>,
    spoken: Triple<String?, String?, Boolean?>,
    streaming: Boolean,
) {
    // The whole cumulative buffer is re-extracted on every render, not just the new segment.
    val (clean, blockLinks) = JulesText.extract(raw.toString(), streaming = streaming)
    conversation.update(replyId) {
        it.copy(
            content = clean,
            streaming = streaming,
            links = (links + blockLinks).distinct(),
            actions = actions.toList(),
            // The spoken strands stay null until a meta or the unary response delivered them.
            speech = spoken.first,
            speechConfirm = spoken.second,
            voiceConfirmable = spoken.third,
        )
    }
    // Only the current turn reaches the listener; the flag marks the final render.
    if (gen == conversation.generation) conversation.replyListener?.invoke(replyId, raw.toString(), !streaming)
}

/** Register a cross-screen nav link and always surface it as a card; auto-navigate at
 * most once per turn, and only while this turn is still the current generation. */
internal fun applyNavigate(
    links: MutableList<JulesLink>,
    gen: Int,
    conversation: JulesConversation,
    n: JulesNavigate,
    navigated: () -> Boolean,
    setNavigated: (Boolean) -> Unit,
) {
    val l = n.toLink() ?: return
    // Skips the card when the unary fallback re-delivers a navigate the stream already added.
    if (l !in links) links.add(l)
    if (!navigated() && gen == conversation.generation) {
        // The flag is set before the listener runs, so a later navigate in the same turn only adds
        // a card.
        setNavigated(true)
        conversation.navigateListener?.invoke(l)
    }
}
