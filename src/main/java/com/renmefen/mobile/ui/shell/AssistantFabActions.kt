/*
 * Helpers for the Jules assistant panel. A proposed link goes through JulesLinkPlanner, which
 * checks the visible modules and create permissions; the result then sets a pending route on the
 * store, publishes a create request, opens an external URL, or adds a rejection note. The
 * post-creation helpers close the sheet first and then navigate. Screen commands may first wait
 * for the panel to close. The chat-tab helpers return early when there is no repository, and they
 * set loading, error and visibility MutableState flags around repository calls launched in the
 * given scope.
 */
package com.renmefen.mobile.ui.shell

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.JulesAccess
import com.renmefen.mobile.ui.affaires.aiErrorText
import com.renmefen.mobile.ui.documents.DocDetail
import com.renmefen.mobile.ui.interventions.InterventionDetail
import com.renmefen.mobile.ui.tickets.TicketCreated
import kotlinx.coroutines.delay
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.launch

/** Routes a link proposed by Jules: in-app screen, create form, in-app web page, external
 *  browser, or a rejection note when the link points outside this KRM. */
internal fun openLink(
    store: AuthStore,
    state: AssistantState,
    context: Context,
    julesCreate: MutableState<JulesCreateRequest?>,
    link: JulesLink,
) {
    // The visible module ids are collected once into a set, so both planner predicates use the
    // same snapshot.
    val visible = ModuleRegistry.visible(store).map { it.id }.toSet()
    val plan = JulesLinkPlanner.plan(
        link,
        KrmInAppWeb.bases(store),
        { visible.contains(it) },
        { f ->
            when (f) {
                is JulesCreateForm.Document -> visible.contains("documents")
                // Documents need only a visible module, but interventions and tickets also need
                // the matching create permission.
                JulesCreateForm.Intervention -> visible.contains("interventions") && store.can("maintenance.create")
                JulesCreateForm.Ticket -> visible.contains("tickets") && store.can("ticketing.create")
            }
        },
    )
    when (plan) {
        is JulesLinkPlan.Native -> {
            // Keep the panel open while a voice session is running.
            if (!state.talkActive) {
                // Navigation goes through store.pendingRoute rather than a NavController here.
                state.open = false
            }
            store.pendingRoute = plan.route
        }
        is JulesLinkPlan.Create -> {
            val req = JulesCreateRequest(plan.form, plan.prefill)
            state.jules.note(req.note)
            // Unlike the Native and Web cases, a create request always closes the panel, even
            // during a voice session. The note is added before the request is published.
            state.open = false
            julesCreate.value = req
        }
        is JulesLinkPlan.Web -> {
            if (!state.talkActive) {
                state.open = false
            }
            // The planned URL is wrapped into an in-app web route, so it opens inside the app
            // instead of the external browser used just below.
            store.pendingRoute = KrmInAppWeb.route(plan.url)
        }
        is JulesLinkPlan.External -> openJulesWebUrl(context, plan.url)
        // Links the planner rejects only leave a note that names the link's label.
        JulesLinkPlan.Rejected ->
            state.jules.note("« ${link.label} » ignoré : lien hors de votre KRM.")
    }
}

internal fun openCreatedDocument(done: () -> Unit, nav: NavController, d: DocDetail) {
    // The sheet is closed before navigating, and any exception from navigate is dropped.
    done()
    runCatching { nav.navigate("documents/${d.uuid}") }
}

internal fun openCreatedIntervention(done: () -> Unit, nav: NavController, d: InterventionDetail) {
    done()
    runCatching { nav.navigate("interventions/${d.uuid}") }
}

internal fun openCreatedTicket(done: () -> Unit, nav: NavController, c: TicketCreated) {
    done()
    // When the created ticket has no id, the sheet still closes but no navigation happens.
    c.id?.let { id ->
        runCatching { nav.navigate("tickets/$id") }
    }
}

/**
 * Forbidden errors get a fixed message, and every other error is passed to aiErrorText with the
 * given fallback.
 */
fun julesErrorText(e: Throwable, fallback: String): String =
    if (JulesAccess.isForbidden(e)) {
        "Vous n'avez pas le droit d'utiliser Jules. Demandez-le à votre administrateur."
    } else {
        aiErrorText(e, fallback)
    }

/** Écarte côté serveur une proposition annulée ; un échec reste sans suite. */
internal suspend fun discard(repo: AssistantRepository, token: String) {
    // Any failure of the server call is swallowed.
    runCatching { repo.discard(token) }
}

/** Relaie à l'écran une commande de Jules. Si l'assistant vient d'être fermé ([show]), on laisse
 *  d'abord le panneau se retirer ; une cible disparue laisse une note dans la conversation. */
internal suspend fun dispatchScreenAction(show: Boolean, d: JulesScreenDispatch, state: AssistantState) {
    // When show is true, the command waits 300 ms before running.
    if (show) delay(300)
    val done = when (d) {
        is JulesScreenDispatch.Action -> JulesScreens.runAction(d.ref, d.key, d.confirmedByJules)
        is JulesScreenDispatch.Fill -> JulesScreens.fill(d.ref, d.fields)
        is JulesScreenDispatch.Tab -> JulesScreens.showTab(d.ref, d.tab)
    }
    // Each JulesScreens call reports whether it found its target, and a false result becomes a
    // note in the conversation.
    if (!done) state.jules.note("L'écran a changé depuis votre demande : rien n'a été fait.")
}

/** Après dépôt d'un brouillon de réponse : rouvre le mail [uuid] s'il n'est pas l'écran affiché. */
internal fun assistantSheetAction(uuid: String, nav: NavController) {
    // If there is no current entry or it has no uuid argument, the comparison sees null and the
    // mail screen is opened.
    if (nav.currentBackStackEntry?.arguments?.getString("uuid") != uuid) {
        runCatching { nav.navigate("mail/$uuid") }
    }
}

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
    // Whitespace-only input, or input typed while a send is in flight, is left in the field
    // untouched.
    if (text.isEmpty() || jules.sending) return
    // The field is cleared before send, so the text survives only inside the conversation.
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
    // Returns whether the text was sent. On refusal, the text is put back into the input so it can
    // be retried. Unlike sendChat, it does no trimming and no empty check.
    return if (r != null && !jules.sending) {
        input.value = ""
        jules.send(scope, r, text, screenContext, errorText)
        true
    } else {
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
    // Without a repository, confirming the voice target does nothing.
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
    showJournal.value = true
    uiScope.launch {
        journalLoading.value = true                      // sichtbarer Ladezustand
        // Any Throwable turns into an empty list, so a failed load looks like an empty journal.
        // The catch also guarantees the reset on the next line runs.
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
        historyError.value = null
        try {
            // Only Exception is caught here. On failure, the previous history list stays in place
            // beside the error text.
            history.value = r.conversations().items.orEmpty()
        } catch (e: Exception) {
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
            // The history panel closes only after the messages have loaded. On failure it stays
            // open and shows the error.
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
    // The talk state is mapped to a text key, which the voice session resolves into the spoken
    // description.
    contentDescription = voiceSession.voiceText(JulesTalkTexts.stateKey(talk))
}

/** Gibt den Mail-Anker der Konversation frei. */
private fun releaseMail(jules: JulesConversation, mail: JulesMailFocus) {
    // The mail anchor is released by the mail's uuid.
    jules.releaseMailFocus(mail.uuid)
}
