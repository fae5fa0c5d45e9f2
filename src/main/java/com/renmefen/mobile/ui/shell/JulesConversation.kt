package com.renmefen.mobile.ui.shell

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renmefen.mobile.data.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class JulesConversation {
    val messages = mutableStateListOf<AssistantMessage>()
    var conversationId by mutableStateOf<Long?>(null); private set
    var sending by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null)
    var doneAt by mutableStateOf<Long?>(null); internal set

    // Préférences et clé sous lesquelles l'id de la conversation courante est mémorisé,
    // par session. null = pas de persistance attachée.
    private var persistence: Pair<SharedPreferences, String>? = null
    // Session dont l'historique a déjà été (re)tenté : la restauration ne joue qu'une fois
    // par session.
    var restoredFor: String? = null; private set
    var replyListener: ((Long, String, Boolean) -> Unit)? = null
    var navigateListener: ((JulesLink) -> Unit)? = null

    // Actions de l'écran : `screenDispatcher` exécute une action sur l'écran affiché ;
    // `currentScreen` donne l'écran présentement affiché ; `discarder` reçoit le jeton
    // d'une action serveur annulée.
    var screenDispatcher: ((JulesScreenDispatch) -> Unit)? = null
    var currentScreen: () -> JulesScreenSnapshot? = { JulesScreens.top?.snapshot() }
    var discarder: ((String) -> Unit)? = null

    // Numéro de la session d'appel en cours, incrémenté par `load`, `reset` et `stop` :
    // une réponse portant un ancien numéro est ignorée.
    internal var generation = 0
    internal var job: Job? = null

    // Informations du bloc fournies par le serveur ; `doneSeconds` vaut 3 à défaut.
    var blockInfo by mutableStateOf<JulesBlockDto?>(null)
    val doneSeconds get() = blockInfo?.doneSeconds ?: 3

    /** Texte du bloc pour [key], d'après les textes du serveur s'il y en a. */
    fun text(key: String): String = JulesBlockLogic.text(key, blockInfo?.texts)

    /** État du bloc à l'instant [now], dérivé des messages de la conversation. */
    fun blockState(
        listening: Boolean,
        unavailable: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ): JulesBlockState {
        val last = messages.lastOrNull { it.role == "assistant" }
        // A reply counts only with non-blank content and, when idle, only if the thread still ends
        // on an assistant message. A later user message or note hides it.
        val reply = !last?.content.isNullOrBlank() && if (sending) true else messages.lastOrNull()?.role == "assistant"
        val awaiting = messages.any { m -> m.actions.any { it.canConfirm } }
        // With `doneSeconds` at 3, `done` holds for 3000 ms after `doneAt`. A null `doneAt` is
        // never done.
        val done = doneAt?.let { now - it < doneSeconds * 1000L } == true
        return JulesBlockLogic.state(JulesBlockInputs(unavailable, listening, sending, reply, awaiting, done))
    }

    // Libellé de l'étape en cours de la réponse en train de s'écrire.
    val currentStep: String?
        get() = messages.lastOrNull { it.role == "assistant" && it.streaming }
            ?.let { JulesBlockLogic.currentStep(it.steps) }

    /** Annule côté serveur l'action journalisée [journalId]. */
    fun undo(scope: CoroutineScope, repo: AssistantRepository, journalId: Long, errorText: (Throwable) -> String) {
        scope.launch {
            try {
                repo.undo(journalId)
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scope is not reported as an undo error.
                throw e
            } catch (e: Exception) {
                error = errorText(e)
            }
        }
    }

    // Un briefing sans texte n'ajoute rien.
    fun showBriefing(b: JulesBriefingDto) {
        if (b.text.isBlank()) return
        messages.add(AssistantMessage(
            "assistant",
            "**${b.title ?: text("briefing_title")}**\n\n${b.text}",
        ))
    }

    /** Rattache la conversation à son stockage pour la session [sessionId]. */
    fun attachPersistence(context: Context, sessionId: String) {
        persistence = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) to "$KEY_CONV$sessionId"
    }

    // Identifie le fil et le mémorise. `startedNew` marque une conversation neuve voulue par
    // l'utilisatrice : la prochaine restauration ne reprendra pas la conversation active du
    // serveur. Le drapeau est levé dès qu'un id est à nouveau mémorisé.
    internal fun setConversation(id: Long?, startedNew: Boolean = false) {
        conversationId = id
        persistence?.let { (prefs, key) ->
            val newKey = KEY_NEW + key.removePrefix(KEY_CONV)
            prefs.edit().apply {
                // `setConversation(null)` without `startedNew` leaves an existing flag in place.
                // Storing a real id always clears it.
                if (id == null) remove(key) else putLong(key, id)
                if (startedNew) putBoolean(newKey, true)
                else if (id != null) remove(newKey)
            }.apply()
        }
    }

    /**
     * Recharge depuis le serveur la conversation à reprendre, une fois par session, et
     * seulement si le fil est vide et sans id. Les erreurs sont silencieuses.
     */
    suspend fun restore(repo: AssistantRepository) {
        // `restoredFor` is set before the other checks, so a session whose thread was not empty
        // still uses up its single attempt.
        if (restoredFor == repo.sessionId) return
        restoredFor = repo.sessionId
        if (!(messages.isEmpty() && conversationId == null)) return
        val (prefs, key) = persistence ?: return
        // A missing key reads as -1, and any id of 0 or less counts as none.
        val stored = prefs.getLong(key, -1L).takeIf { it > 0 }
        // Une conversation neuve voulue par l'utilisatrice ne raccroche pas la conversation
        // active du serveur.
        val startedNew = prefs.getBoolean(KEY_NEW + key.removePrefix(KEY_CONV), false)
        // Captured before the network calls so that a send or reset during them is detected.
        val gen = generation
        val active = if (startedNew) null else try {
            repo.conversationsFresh().activeConversationId
        } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        val id = JulesMemoryLogic.conversationToResume(active, stored, startedNew) ?: return
        try {
            val items = repo.messages(id).items.orEmpty()
            // `load` remplace tout : un envoi ou une autre reprise a pu partir entre-temps.
            if (gen != generation || !messages.isEmpty() || conversationId != null) return
            load(id, items)
        } catch (e: CancellationException) { throw e }
        // L'id mémorisé n'existe plus sur le serveur : l'oublier.
        catch (e: ApiException) { if (e.isNotFound && stored != null && id == stored) setConversation(null) }
        // La reprise est optionnelle : toute autre erreur est ignorée.
        catch (_: Exception) { }
    }

    /** Recharge une conversation serveur. [mailUuid] rattache ses réponses à ce mail. */
    fun load(id: Long, items: List<AiChatMessageDto>, mailUuid: String? = null) {
        // Bumping `generation` makes every coroutine still holding the old number drop its result,
        // error and cleanup. `cancel` alone is not enough, because a call may already be past its
        // last suspension point.
        job?.cancel(); job = null; generation++; sending = false
        messages.clear()
        items.forEach { m ->
            val role = when (m.role) { "user" -> "user"; "system" -> "system"; else -> "assistant" }
            val (text, steps) = JulesText.extract(m.content.orEmpty())
            val shown = text.ifBlank { "(vide)" }
            messages.add(AssistantMessage(
                role, shown, links = steps,
                mailUuid = mailUuid.takeIf { role == "assistant" },
            ))
        }
        // Stores the id and clears any `startedNew` flag for this session.
        setConversation(id); error = null
    }

    /** « Nouveau chat » : vide le fil et marque la conversation comme neuve. */
    fun startNew() = reset(startedNew = true)

    /** Coupe la réponse en cours. */
    fun stop() {
        // When idle, `stop` leaves `generation` and any pending mail-charter job untouched.
        if (!sending) return
        job?.cancel(); job = null; generation++; sending = false
        messages.indices.forEach { i -> if (messages[i].streaming) messages[i] = messages[i].copy(streaming = false) }
    }

    fun reset(startedNew: Boolean = false) {
        job?.cancel(); job = null; generation++; sending = false
        messages.clear(); setConversation(null, startedNew); error = null
        // The mail focus survives `reset`. If one is set, the next send asks for a new server
        // conversation.
        newConversationNext = mailFocus != null
    }

    /** Détache le mail [uuid] s'il est le mail focalisé ; le fil est conservé. */
    fun releaseMailFocus(uuid: String) {
        if (mailFocus?.uuid != uuid) return
        mailFocus = null
        newConversationNext = false
    }

    /**
     * Dépose la réponse [localId] comme brouillon du mail auquel elle est rattachée.
     * Retourne le uuid du mail, ou null si le message n'offre pas de brouillon.
     */
    fun putInMailReply(localId: Long): String? {
        val m = messages.firstOrNull { it.localId == localId } ?: return null
        val uuid = m.mailUuid ?: return null
        // A message still streaming, or with content that offers no draft, yields null.
        if (!JulesMailLogic.offersDraft(uuid, m.content, m.streaming)) return null
        JulesMailHandoff.shared.put(uuid, JulesMailLogic.draftText(m.content))
        update(localId) { it.copy(mailDraftDelivered = true) }
        return uuid
    }

    internal fun update(localId: Long, f: (AssistantMessage) -> AssistantMessage) {
        val i = messages.indexOfFirst { it.localId == localId }
        // An unknown id is a no-op.
        if (i >= 0) messages[i] = f(messages[i])
    }

    // Mail focalisé : il fournit le contexte des envois. `newConversationNext` fait partir
    // le prochain envoi sur une conversation neuve.
    var mailFocus by mutableStateOf<JulesMailFocus?>(null); private set
    internal var newConversationNext = false

    /** Ouvre l'échange ancré sur [mail]. [prompt] non vide = envoi immédiat. Sur le même
     *  mail, le fil est conservé ; sur un autre, le fil est remis à zéro. */
    fun askAboutMail(scope: CoroutineScope, repo: AssistantRepository, mail: JulesMailFocus,
                    prompt: String?, errorText: (Throwable) -> String) {
        // Marks restoration as done so a later `restore` cannot replace the mail thread.
        restoredFor = repo.sessionId
        val sel = prompt?.trim()?.takeIf { it.isNotEmpty() }
        if (mailFocus?.uuid == mail.uuid) {
            mailFocus = mail
            if (sel != null) {
                // A prompt arriving mid-reply is not queued. Only its first 40 characters are
                // echoed in a note.
                if (sending) note("Jules répond encore : relancez « ${sel.take(40)} » dans un instant.")
                else send(scope, repo, sel, null, errorText)
            }
            return
        }
        // `reset` derives `newConversationNext` from the previous focus. It is forced back to
        // false because the thread was just emptied.
        reset(); mailFocus = mail; newConversationNext = false
        val gen = generation
        job = scope.launch {
            try {
                askAboutMail(mail, repo, gen, this@JulesConversation, sel, scope, errorText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen == generation) error = errorText(e)
            }
        }
    }

    fun send(scope: CoroutineScope, repo: AssistantRepository, text: String,
             context: AiScreenContext?, errorText: (Throwable) -> String, newConversation: Boolean = false) {
        // Blank text, or a send while one is in flight, is dropped silently.
        val msg = text.trim(); if (msg.isEmpty() || sending) return
        // Le mail focalisé fournit le contexte de l'appel, à défaut celui passé en argument.
        val mail = mailFocus
        val callCtx = mail?.let { JulesMailLogic.context(it) } ?: context
        // `newConversationNext` applies only while a mail is focused.
        val newConv = newConversation || (mail != null && newConversationNext)
        messages.add(AssistantMessage(role = "user", content = msg))
        val reply = AssistantMessage(role = "assistant", content = "", streaming = true, mailUuid = mail?.uuid)
        messages.add(reply)
        val replyId = reply.localId
        sending = true; error = null
        // The id is captured now, so a reload during the call cannot redirect this message.
        val convAtSend = conversationId
        val gen = generation
        job = scope.launch {
            try {
                runJulesSend(repo, msg, convAtSend, callCtx, newConv, gen, this@JulesConversation, replyId, errorText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the empty reply placeholder is removed; the user message stays.
                if (gen == generation) { error = errorText(e); messages.removeAll { it.localId == replyId } }
            } finally {
                // Only the current generation clears `sending` and `job` and stamps `doneAt`.
                // Otherwise a superseded call finishing late would reset the flag of a newer send
                // or of a reload.
                if (gen == generation) {
                    sending = false; job = null
                    update(replyId) { it.copy(streaming = false) }
                    doneAt = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Applique les actions d'écran [ui] d'une réponse : celles à confirmer deviennent des
     * cartes dans [actions], les autres sont exécutées si l'écran n'a pas changé depuis
     * [atSend]. Retourne les notes à afficher.
     */
    internal fun handleScreenActions(
        ui: List<JulesUiAction>,
        atSend: JulesScreenSnapshot?,
        replyId: Long,
        actions: MutableList<JulesPendingAction>,
    ): List<String> {
        val notes = mutableListOf<String>()
        val now = System.currentTimeMillis()
        ui.forEachIndexed { i, action ->
            val step = JulesScreenLogic.plan(action, atSend, now)
            val dispatch: JulesScreenDispatch? = when (step) {
                is JulesScreenStep.Confirm -> {
                    // The index makes the card id unique within one reply, for example
                    // "screen:42-0" and "screen:42-1".
                    actions.add(JulesPendingAction(
                        JulesScreenLogic.cardDto(step.pending, now, "screen:$replyId-$i"), now,
                        screen = step.pending,
                    ))
                    null
                }
                is JulesScreenStep.Unavailable -> { notes.add(step.message); null }
                is JulesScreenStep.Run -> JulesScreenDispatch.Action(step.ref, step.key, step.label, step.presents, false)
                is JulesScreenStep.Fill -> JulesScreenDispatch.Fill(step.ref, step.fields)
                is JulesScreenStep.Tab -> JulesScreenDispatch.Tab(step.ref, step.tab)
            }
            if (dispatch != null) {
                val dispatcher = screenDispatcher
                // The step runs only if the screen it was planned for is still displayed.
                // Otherwise a note says nothing was done.
                if (dispatcher != null && JulesScreenLogic.stillCurrent(dispatch.ref, currentScreen())) {
                    dispatcher(dispatch)
                    notes.add(when (step) {
                        is JulesScreenStep.Fill -> JulesScreenLogic.fillNote(step.fields, atSend?.decl?.form)
                        is JulesScreenStep.Tab -> "Onglet « ${step.tab} » affiché."
                        is JulesScreenStep.Run -> "« ${step.label} » ouvert sur l'écran."
                        else -> ""
                    })
                } else {
                    notes.add("L'écran a changé depuis votre demande : rien n'a été fait.")
                }
            }
        }
        // Drops the empty note produced by the `else` branch.
        return notes.filter { it.isNotBlank() }
    }

    fun cancelAction(localId: Long, index: Int) {
        val msg = messages.firstOrNull { it.localId == localId } ?: return
        val a = msg.actions.getOrNull(index) ?: return
        if (a.status != JulesActionStatus.PENDING) return
        update(localId) { m ->
            m.copy(actions = m.actions.mapIndexed { i, c ->
                if (i == index && c.status == JulesActionStatus.PENDING) c.copy(status = JulesActionStatus.CANCELLED) else c
            })
        }
        // Action serveur : son jeton est confié à `discarder`.
        if (a.screen == null) a.dto.token?.takeIf { it.isNotBlank() }?.let { discarder?.invoke(it) }
    }

    fun confirm(
        scope: CoroutineScope,
        repo: AssistantRepository,
        localId: Long,
        index: Int,
        errorText: (Throwable) -> String,
        viaVoice: Boolean = false,
    ) {
        val msg = messages.firstOrNull { it.localId == localId } ?: return
        val a = msg.actions.getOrNull(index) ?: return
        if (a.status != JulesActionStatus.PENDING) return
        // Action sur écran : pas de jeton, l'action est rejouée sur l'écran présent.
        a.screen?.let { pending -> confirmScreen(localId, index, pending); return }
        // A server action without a usable token is left PENDING, with no feedback.
        val token = a.dto.token?.takeIf { it.isNotBlank() } ?: return
        // Une confirmation hors délai échoue sans appel au serveur.
        if (a.isExpired()) {
            setActionStatus(localId, index, JulesActionStatus.FAILED, "Délai de confirmation dépassé : retrouvez la demande dans « À valider » pour la reprendre.")
            return
        }
        // CONFIRMING is set before launching, so a second tap fails the PENDING check and cannot
        // confirm twice.
        setActionStatus(localId, index, JulesActionStatus.CONFIRMING)
        // This job is neither stored in `job` nor generation-checked, so `reset` does not cancel
        // it. Its later updates hit nothing once the message is gone, because `update` ignores an
        // unknown id.
        scope.launch {
            try {
                confirmAction(repo, token, viaVoice, this@JulesConversation, errorText, localId, index)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setActionStatus(localId, index, JulesActionStatus.FAILED, errorText(e))
            }
        }
    }

    /** Pose le statut d'une action du fil (motif, lien et référence de journal au besoin). */
    internal fun setActionStatus(
        localId: Long,
        index: Int,
        status: JulesActionStatus,
        reason: String? = null,
        open: String? = null,
        journal: JulesJournalRefDto? = null,
    ) = update(localId) { m ->
        m.copy(actions = m.actions.mapIndexed { i, c ->
            if (i == index) c.copy(status = status, result = reason, openUrl = open, journal = journal) else c
        })
    }

    /**
     * Confirme une action sur écran : elle n'est lancée que si l'écran présent le permet
     * encore et qu'un dispatcher est branché.
     */
    fun confirmScreen(
        localId: Long,
        index: Int,
        p: JulesScreenPending,
        now: Long = System.currentTimeMillis(),
    ) {
        if (messages.firstOrNull { it.localId == localId }?.actions?.getOrNull(index)?.status != JulesActionStatus.PENDING) return
        when (val d = JulesScreenLogic.onConfirm(p, currentScreen(), now)) {
            is JulesScreenConfirm.Refuse ->
                setScreenActionStatus(localId, index, JulesActionStatus.FAILED, d.message)
            is JulesScreenConfirm.Dispatch -> {
                val dispatcher = screenDispatcher
                if (dispatcher == null) {
                    setScreenActionStatus(localId, index, JulesActionStatus.FAILED, "L'écran n'est plus disponible : rien n'a été fait.")
                    return
                }
                // The status is set to DONE before dispatch, so the card already reads done while
                // the screen acts.
                setScreenActionStatus(localId, index, JulesActionStatus.DONE, "Lancé sur l'écran : ${p.label}.")
                dispatcher(JulesScreenDispatch.Action(d.ref, d.key, p.label, d.presents, true))
            }
        }
    }

    private fun setScreenActionStatus(localId: Long, index: Int, status: JulesActionStatus, reason: String) =
        update(localId) { m ->
            m.copy(actions = m.actions.mapIndexed { i, c ->
                if (i == index) c.copy(status = status, result = reason) else c
            })
        }

    // Note locale ajoutée au fil comme message système ; un texte vide n'ajoute rien.
    fun note(text: String) {
        if (text.isNotBlank())
            messages.add(AssistantMessage(role = "system", content = text))
    }

    companion object {
        private const val PREFS = "krm_ui"
        private const val KEY_CONV = "jules.conversation."
        private const val KEY_NEW = "jules.startedNew."

        /** Oublie l'id de conversation mémorisé pour [sessionId] et son drapeau `startedNew`. */
        fun forgetStored(context: Context, sessionId: String) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_CONV + sessionId)
                .remove(KEY_NEW + sessionId)
                .apply()
        }
    }
}
