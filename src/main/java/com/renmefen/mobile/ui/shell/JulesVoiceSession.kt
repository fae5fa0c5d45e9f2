package com.renmefen.mobile.ui.shell

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * LA SESSION VOCALE.
 *
 * Tout l'état vocal d'un écran Jules, et l'orchestration entre la machine
 * PURE (`JulesTalkMachine`) et les effets Android.
 *
 * PRINCIPES :
 *  - une réponse ne devient vocale que si CE tour est vocal (voiceTurn) ;
 *  - la Confirmation repose sur la même interface que l'onglet (confirm/cancel).
 */
class JulesVoiceSession(
    val voice: JulesVoice,
    private val jules: JulesConversation,
    private val prefs: SharedPreferences,
) {
    // ── Préférence de lecture ────────────────────────────────────────────
    var readAloud by mutableStateOf(loadReadAloud(prefs))
        private set

    fun updateReadAloud(mode: JulesReadAloud) {
        readAloud = mode
        // Only the "jules.voice.replies" key remains after an explicit choice; the other key is
        // dropped.
        prefs.edit()
            .putString("jules.voice.replies", mode.stored)
            .remove("jules.voice.read_aloud")
            .apply()
        // NEVER also cuts any speech in progress. Any other mode readies the speech engine ahead
        // of use.
        if (mode == JulesReadAloud.NEVER) stopSpeaking() else voice.prepareSpeech()
    }

    var config by mutableStateOf(JulesVoiceConfig())
        private set

    private var serverVoiceTexts: Map<String, String> = emptyMap()

    fun voiceText(key: String): String = JulesTalkTexts.text(key, serverVoiceTexts)

    fun applyBlock(info: JulesBlockDto?) {
        config = JulesVoiceConfig.from(info?.voice)
        serverVoiceTexts = info?.voiceTexts.orEmpty()
        // The machine keeps its own config, so it must be refreshed here or it keeps the previous
        // settings.
        talk.config = config
    }

    var micGranted by mutableStateOf(false)
        internal set
    var micDenied by mutableStateOf(false)
        internal set

    // ── État du tour ─────────────────────────────────────────────────────
    private var voiceTurn = false
    private var speakReply = false
    private var cursor = JulesSpeechCursor()
    private var cursorId: Long? = null
    private var listenAfterSpeech = false
    private var offerAtListen: JulesConfirmOffer? = null

    // ── Fenêtre PTT ──────────────────────────────────────────────────────
    private var pttArmedAt: Long? = null
    private var pttPromptQueued = false

    // ── Machine de conversation ──────────────────────────────────────────
    val talk = JulesTalkMachine(
        texts = ::voiceText,
    )
    var talkState by mutableStateOf(JulesTalkState.OFF)
        private set
    private val main = Handler(Looper.getMainLooper())
    private val callWatch = object : Runnable {
        override fun run() {
            // The watch stops rescheduling itself once the session is inactive. While active it
            // checks for a call every 1000 ms.
            if (!talk.active) return
            if (inCall()) {
                stopConversation(JulesTalkExit.CALL); return
            }
            main.postDelayed(this, 1000)
        }
    }

    // ── Branchements posés par l'écran ───────────────────────────────────
    internal var requestPermission: () -> Unit = {}
    internal var sendText: (String) -> Boolean = { false }
    internal var confirm: (JulesVoiceTarget) -> Unit = {}
    internal var inCall: () -> Boolean = { false }

    private fun askMic() {
        voice.notice = voiceText("permission_mic")
        requestPermission()
    }

    /** Une écoute de dictée commence : on capture l'offre de confirmation
     *  affichée à cet instant. */
    internal fun startListening() {
        listenAfterSpeech = false
        // The offer on screen when listening starts is kept so the guard judges the answer against
        // what the user saw, not against a later message.
        offerAtListen = JulesVoiceConfirmGuard.offerOf(jules.messages)
        voice.startListening()
    }

    /** Le bouton micro : arrête la session, termine l'écoute, ou lance une dictée. */
    fun micTapped() {
        if (talk.active) {
            stopConversation(JulesTalkExit.BUTTON); return
        }
        if (voice.listening) {
            voice.finishListening(); return
        }
        // Cleared so that a grant leads to plain dictation, not to a conversation.
        if (!micGranted) {
            conversationAfterPermission = false
            askMic(); return
        }
        startListening()
    }

    internal fun onPermissionGranted() {
        voice.notice = null
        if (conversationAfterPermission) {
            conversationAfterPermission = false
            startConversation()
        } else startListening()
    }

    internal fun onPermissionDenied() {
        conversationAfterPermission = false
        voice.notice = voiceText("permission_denied")
    }

    /** Une conversation attend l'autorisation du micro. */
    internal var conversationAfterPermission = false

    fun stopSpeaking() {
        listenAfterSpeech = false
        voice.stopSpeaking()
    }

    /** « parler avec Jules » — une session tient toute la conversation. */
    fun startConversation() {
        if (talk.active) return
        if (!config.enabled) {
            voice.notice = voiceText("unavailable"); return
        }
        if (!voice.recognitionAvailable) {
            voice.notice = voiceText("unavailable"); return
        }
        if (!micGranted) {
            conversationAfterPermission = true
            askMic(); return
        }
        voice.prepareSpeech()
        voice.endOfUtteranceMs = config.silenceMs
        apply(talk.start())
        // Remove before posting so repeated starts never run two watch loops.
        main.removeCallbacks(callWatch)
        main.postDelayed(callWatch, 1000)
    }

    /** Arrête la session de conversation. */
    fun stopConversation(reason: JulesTalkExit = JulesTalkExit.BUTTON) {
        apply(talk.stop(reason))
    }

    /** L'app quitte le premier plan : la conversation meurt net. */
    fun onBackground() {
        if (talk.active) stopConversation(JulesTalkExit.BACKGROUND)
        else if (voice.listening) voice.cancelListening()
    }

    private fun apply(effects: List<JulesTalkEffect>) {
        effects.forEach { e ->
            when (e) {
                is JulesTalkEffect.Listen -> if (!voice.listening) voice.startListening(bargeIn = e.bargeIn)
                JulesTalkEffect.StopListening -> voice.cancelListening()
                is JulesTalkEffect.Send -> {
                    // voiceTurn is set before sending so the reply to this send counts as vocal.
                    // On refusal it is reset, and the machine's follow-up effects run before the
                    // rest of this list.
                    voiceTurn = true
                    if (!sendText(e.text)) {
                        voiceTurn = false
                        // Envoi refusé : la machine en est informée.
                        apply(talk.sendRefused())
                    }
                }
                is JulesTalkEffect.Speak -> voice.speak(e.sentences)
                JulesTalkEffect.StopSpeaking -> voice.stopSpeaking()
                is JulesTalkEffect.Confirm -> confirm(e.target)
                is JulesTalkEffect.Cancel -> jules.cancelAction(e.target.localId, e.target.index)
                is JulesTalkEffect.Ended -> {
                    main.removeCallbacks(callWatch)
                    // Restores the dictation end-of-utterance delay that config.silenceMs replaced
                    // during the session.
                    voice.endOfUtteranceMs = 1500 // retour au PTT normal
                }
            }
        }
        // Read after every effect, including nested applies, so the UI sees the final state.
        talkState = talk.state
    }

    /** Lit un briefing, sauf si la lecture est désactivée. */
    fun sayBriefing(text: String) {
        if (text.isBlank() || readAloud == JulesReadAloud.NEVER) return
        voice.speak(listOf(text))
    }

    /** Une courte phrase de supervision, toujours lue si préférence ≠ jamais. */
    private fun say(text: String) {
        if (JulesVoiceLogic.shouldReadAloud(readAloud, true)) voice.speak(listOf(text))
    }

    // ── Entrées vocales (onglet OU session) ──────────────────────────────

    internal fun onUtterance(u: JulesUtterance) {
        if (talk.active) {
            apply(talk.heard(u, JulesVoiceLogic.voiceTarget(jules.messages)))
        } else onDictated(u)
    }

    internal fun onPartial(p: String) {
        if (talk.state == JulesTalkState.SPEAKING) apply(talk.partialWhileSpeaking(p))
    }

    internal fun onNothingHeard() {
        if (talk.active) apply(talk.nothingHeard())
    }

    internal fun onListenError() {
        if (talk.active) stopConversation(JulesTalkExit.MIC_LOST)
    }

    /** Une dictée terminée dans l'onglet. « stop » neutralise la lecture ;
     *  « parle avec Jules » bascule en session ; les confirmations et
     *  annulations passent par la garde. Le reste part comme texte. */
    internal fun onDictated(u: JulesUtterance) {
        // The captured offer is used once; a later dictation that did not go through
        // startListening sees null.
        val offer = offerAtListen
        offerAtListen = null
        // Les interruptions globales passent AVANT la garde.
        if (JulesVoiceLogic.localCommand(u.text, pendingConfirmation = false) == JulesVoiceCommand.STOP) {
            stopSpeaking(); return
        }
        if (JulesTalkLogic.isConversationCommand(u.text)) {
            startConversation(); return
        }
        val d = JulesVoiceConfirmGuard.decide(u, offer, JulesVoiceLogic.voiceTarget(jules.messages), pttArmedAt, config)
        when (d) {
            is JulesConfirmDecision.Confirm -> {
                pttArmedAt = null; confirm(d.target)
            }
            is JulesConfirmDecision.Cancel -> {
                pttArmedAt = null
                jules.cancelAction(d.target.localId, d.target.index)
                say(voiceText("cancelled"))
            }
            JulesConfirmDecision.ButtonRequired -> {
                voice.notice = voiceText("confirm_button_only")
                say(voiceText("confirm_button_only"))
            }
            JulesConfirmDecision.NotArmed, JulesConfirmDecision.LowConfidence -> {
                voice.notice = voiceText("not_understood")
                say(voiceText("not_understood"))
            }
            JulesConfirmDecision.Stale -> {
                voice.notice = voiceText("stale")
                say(voiceText("stale"))
            }
            JulesConfirmDecision.NotACommand -> {
                voiceTurn = true
                if (!sendText(u.text.trim())) voiceTurn = false
            }
        }
    }

    // ── Réponses (texte écrit, livré par tranches) ───────────────────────

    internal fun onReply(replyId: Long, raw: String, done: Boolean) {
        // Session : la réponse n'est traitée qu'une fois terminée.
        if (talk.active) {
            // In a session, partial chunks are ignored. A reply no longer in the list is passed on
            // as an empty string.
            if (!done) return
            voiceTurn = false
            val m = jules.messages.firstOrNull { it.localId == replyId }
            apply(
                talk.replyDone(
                    if (m == null) "" else JulesTalkLogic.spoken(
                        m.speech,
                        m.content,
                        config.maxSpokenChars,
                    ),
                    newOffer = JulesVoiceConfirmGuard.offerOf(jules.messages),
                )
            )
            return
        }
        // A new reply id resets the cursor, decides once whether this reply is read, and closes
        // any PTT window left from the previous offer.
        if (cursorId != replyId) {
            cursorId = replyId
            cursor = JulesSpeechCursor()
            // Tranches lues seulement si la préférence le permet pour ce tour ;
            // sinon le curseur avance SILENCIEUSEMENT.
            speakReply = JulesVoiceLogic.shouldReadAloud(readAloud, voiceTurn)
            pttArmedAt = null // une nouvelle offre ouvre une nouvelle fenêtre
            pttPromptQueued = false
        }
        // La préférence « jamais » coupe aussi la lecture de la réponse en cours.
        if (readAloud == JulesReadAloud.NEVER) speakReply = false
        if (speakReply) voice.speak(cursor.feed(raw, done)) else cursor.feed(raw, done)
        if (!done) return
        // Fin de réponse — la question d'action lue SEULEMENT si la
        // confirmation vocale est permise ; sinon repli BOUTON, jamais muet.
        val offer = JulesVoiceConfirmGuard.offerOf(jules.messages)
        if (speakReply) {
            val closing = listOfNotNull(
                if (cursor.truncated) "Le reste est à l'écran." else null,
                when {
                    offer == null -> null
                    JulesVoiceConfirmGuard.allowed(offer, config) ->
                        offer.prompt ?: voiceText("confirm_question")
                    else -> voiceText("confirm_button_only")
                },
            )
            // The PTT window opens only after the question has been read: in onSpeechDone, or at
            // once below if nothing is speaking.
            pttPromptQueued = offer != null && JulesVoiceConfirmGuard.allowed(offer, config)
            voice.speak(closing)
        }
        if (voiceTurn && speakReply && offer != null && micGranted) {
            // While speech is still playing, listening is deferred to onSpeechDone.
            if (voice.speaking) listenAfterSpeech = true
            else {
                if (pttPromptQueued) pttArmedAt = System.currentTimeMillis()
                startListening()
            }
        }
        // Cleared after every finished reply, so the next reply is read only if its own turn is
        // vocal.
        voiceTurn = false
    }

    internal fun onSpeechDone() {
        if (talk.active) {
            apply(talk.speechDone()); return
        }
        if (pttPromptQueued) {
            pttPromptQueued = false; pttArmedAt = System.currentTimeMillis()
        }
        if (listenAfterSpeech) {
            listenAfterSpeech = false
            if (micGranted && !voice.listening) startListening()
        }
    }

    internal fun release() {
        main.removeCallbacks(callWatch)
        // The effects returned by stop are not applied here; voice.release does the teardown.
        if (talk.active) talk.stop(JulesTalkExit.CLOSED)
        talkState = JulesTalkState.OFF
        voice.release()
    }
}
