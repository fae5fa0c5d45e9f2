package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

// Helpers behind the assistant chat tab: sending typed input, confirming a voice target,
// loading the journal, loading and resuming conversation history, and describing the
// talk state for accessibility.

private fun sendChat(
    repo: AssistantRepository?,
    jules: JulesConversation,
    scope: kotlinx.coroutines.CoroutineScope,
    screenContext: AiScreenContext,
    errorText: (Throwable) -> String,
    input: MutableState<String>,
) {
    val r = repo ?: return
    val text = input.value.trim()
    if (text.isEmpty() || jules.sending) return
    // Clear the field before sending, since text that trims to empty or arrives while a send is
    // running never gets here.
    input.value = ""
    jules.send(scope, r, text, screenContext, errorText)
}

private fun submitInput(
    repo: AssistantRepository?,
    jules: JulesConversation,
    scope: kotlinx.coroutines.CoroutineScope,
    screenContext: AiScreenContext,
    errorText: (Throwable) -> String,
    input: MutableState<String>,
    text: String,
): Boolean {
    val r = repo
    return if (r != null && !jules.sending) {
        input.value = ""
        jules.send(scope, r, text, screenContext, errorText)
        true
    } else {
        // Restore the text so a send refused while busy or without a repository is not lost from
        // the field.
        input.value = text
        false
    }
}

private fun confirmVoiceTarget(
    repo: AssistantRepository?,
    jules: JulesConversation,
    scope: kotlinx.coroutines.CoroutineScope,
    errorText: (Throwable) -> String,
    t: JulesVoiceTarget,
) {
    repo?.let { r ->
        jules.confirm(scope, r, t.localId, t.index, errorText, true)
    }
}

private fun openJournal(
    repo: AssistantRepository?,
    uiScope: kotlinx.coroutines.CoroutineScope,
    showJournal: MutableState<Boolean>,
    journalLoading: MutableState<Boolean>,
    journal: MutableState<List<JulesJournalItemDto>>,
) {
    val r = repo ?: return
    // Open the sheet before loading starts so it appears at once with its loading state.
    showJournal.value = true
    uiScope.launch {
        journalLoading.value = true                      // sichtbarer Ladezustand
        // Any failure, including a missing item list, shows an empty journal rather than an error.
        journal.value = try { r.journal().items.orEmpty() } catch (_: Throwable) { emptyList() }
        journalLoading.value = false                     // IMMER: der Indikator darf nie haengen
    }
}

private fun openHistory(
    repo: AssistantRepository?,
    uiScope: kotlinx.coroutines.CoroutineScope,
    showHistory: MutableState<Boolean>,
    errorText: (Throwable) -> String,
    historyLoading: MutableState<Boolean>,
    historyError: MutableState<String?>,
    history: MutableState<List<AiConversationDto>>,
) {
    val r = repo ?: return
    showHistory.value = true
    uiScope.launch {
        historyLoading.value = true
        // Clear the previous error so it doesn't show alongside the new load.
        historyError.value = null
        try {
            history.value = r.conversations().items.orEmpty()
        } catch (e: Exception) {
            // On failure the previous list stays as it was, with only the error set.
            historyError.value = errorText(e)
        }
        historyLoading.value = false
    }
}

private fun resumeConversation(
    repo: AssistantRepository?,
    uiScope: kotlinx.coroutines.CoroutineScope,
    jules: JulesConversation,
    errorText: (Throwable) -> String,
    historyLoading: MutableState<Boolean>,
    historyError: MutableState<String?>,
    showHistory: MutableState<Boolean>,
    c: AiConversationDto,
) {
    val r = repo ?: return
    uiScope.launch {
        historyLoading.value = true
        historyError.value = null
        try {
            val msgs = r.messages(c.id).items.orEmpty()
            jules.load(c.id, msgs)
            // The history sheet closes only after the messages have loaded, so on failure it stays
            // open showing the error.
            showHistory.value = false
        } catch (e: Exception) {
            historyError.value = errorText(e)
        }
        historyLoading.value = false
    }
}

/** Barrierefreie Beschreibung des Talk-Zustands an der Jules-Flaeche. */
private fun Modifier.talkAccessibility(
    voiceSession: JulesVoiceSession,
    talk: JulesTalkState,
): Modifier = semantics {
    contentDescription = voiceSession.voiceText(JulesTalkTexts.stateKey(talk))
}

/** Gibt den Mail-Anker der Konversation frei. */
private fun releaseMail(jules: JulesConversation, mail: JulesMailFocus) {
    jules.releaseMailFocus(mail.uuid)
}
