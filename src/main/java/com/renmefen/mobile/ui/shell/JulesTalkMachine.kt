package com.renmefen.mobile.ui.shell

/**
 * Pure sequencer for the conversational voice mode.
 *
 * Everything non-deterministic — the microphone, the recogniser, TTS,
 * the reply turn — is left to the shell, which receives effect
 * descriptors, so the loop can be tested as a plain function.
 *
 * Contract: each entry point RETURNS the effects to perform, in order;
 * [state] is the externally observable mode. No Android imports.
 */
class JulesTalkMachine(
    var config: JulesVoiceConfig = JulesVoiceConfig(),
    var texts: (String) -> String = { JulesTalkTexts.text(it, null) },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Becomes OFF only through stop(); PAUSED ignores transcripts and replies until resume().
    var state: JulesTalkState = JulesTalkState.OFF
        private set

    /** Why the mode last ended. */
    var lastExit: JulesTalkExit? = null
        private set

    // Pending confirmation from the last reply. Cleared by Confirm, Cancel, Stale, a new turn or
    // stop; ButtonRequired and NotArmed keep it.
    var offer: JulesConfirmOffer? = null
        private set

    // Clock time the decision window opened; null means not armed. Set only in speechDone, once
    // the offer has actually been spoken.
    var armedAt: Long? = null
        private set

    private var lastActivity: Long = 0L
    private var offerSpoken = false
    // Text currently being spoken, compared by isBargeIn to tell our own echo from a real
    // interruption. Empty when not speaking.
    private var speaking = ""

    val active: Boolean get() = state != JulesTalkState.OFF

    /** Enter the loop and go straight to listening. No-op when voice is
     *  disabled. */
    fun start(): List<JulesTalkEffect> {
        // Calling start while already active resets the whole loop, dropping any pending offer.
        if (!config.enabled) return listOf()
        state = JulesTalkState.LISTENING
        lastExit = null
        lastActivity = clock()
        offer = null
        armedAt = null
        offerSpoken = false
        return listOf(JulesTalkEffect.StopSpeaking, JulesTalkEffect.Listen(false))
    }

    /** Leave the loop; no-op when it is already off. */
    fun stop(reason: JulesTalkExit): List<JulesTalkEffect> {
        if (state == JulesTalkState.OFF) return listOf()
        state = JulesTalkState.OFF
        lastExit = reason
        offer = null
        armedAt = null
        return listOf(
            JulesTalkEffect.StopSpeaking,
            JulesTalkEffect.StopListening,
            JulesTalkEffect.Ended(reason),
        )
    }

    /** A final transcript arrived. [current] is the offer's target as the
     *  shell sees it now. */
    fun heard(u: JulesUtterance, current: JulesVoiceTarget?): List<JulesTalkEffect> {
        if (state == JulesTalkState.OFF || state == JulesTalkState.PAUSED) return listOf()
        val text = u.text.trim()
        // A blank transcript counts as silence, so it can trigger the idle exit.
        if (text.isEmpty()) return nothingHeard()

        // Barge-in / echo guard: while speaking, a transcript only counts
        // if it is a barge-in; otherwise keep listening.
        var pre: List<JulesTalkEffect> = listOf()
        if (state == JulesTalkState.SPEAKING) {
            // Treated as echo of our own TTS: keep listening and leave lastActivity untouched, so
            // echo never delays the idle exit.
            if (!JulesTalkLogic.isBargeIn(text, speaking, config)) return listOf(JulesTalkEffect.Listen(true))
            // partialWhileSpeaking also clears offerSpoken and the spoken text, so an interrupted
            // prompt never arms the window.
            pre = partialWhileSpeaking(text).ifEmpty { listOf(JulesTalkEffect.StopSpeaking) }
            state = JulesTalkState.LISTENING
        }
        lastActivity = clock()
        return pre + afterHeard(u, text, current)
    }

    private fun afterHeard(u: JulesUtterance, text: String, current: JulesVoiceTarget?): List<JulesTalkEffect> {
        // Checked before the confirm guard, so an exit phrase wins even with an offer pending.
        if (JulesTalkLogic.isExit(text, config)) {
            val bye = texts("goodbye")
            val exit = stop(JulesTalkExit.PHRASE)
            return if (bye.isNotBlank()) {
                // StopSpeaking is dropped so the goodbye is not cut off. State is already OFF, so
                // the later speechDone is a no-op and listening does not restart.
                exit.filterNot { it is JulesTalkEffect.StopSpeaking } + JulesTalkEffect.Speak(listOf(bye))
            } else {
                exit
            }
        }

        when (val d = JulesVoiceConfirmGuard.decide(u, offer, current, armedAt, config)) {
            is JulesConfirmDecision.Confirm -> {
                offer = null
                armedAt = null
                // Confirmation goes straight back to listening with no spoken acknowledgement.
                return listen(JulesTalkEffect.Confirm(d.target))
            }
            is JulesConfirmDecision.Cancel -> {
                offer = null
                armedAt = null
                return say(listOf(texts("cancelled")), push = JulesTalkEffect.Cancel(d.target))
            }
            // The offer and window are kept; only the on-screen button can act.
            JulesConfirmDecision.ButtonRequired -> return say(listOf(texts("confirm_button_only")))

            JulesConfirmDecision.NotArmed, JulesConfirmDecision.LowConfidence -> {
                // Not understood as a decision: say so and repeat the
                // offer's prompt.
                armedAt = null
                // Re-speaking the prompt lets speechDone arm a fresh window.
                offerSpoken = true
                return say(listOf(texts("not_understood"), offer?.prompt ?: texts("confirm_question")))
            }
            JulesConfirmDecision.Stale -> {
                offer = null
                armedAt = null
                return say(listOf(texts("stale")))
            }
            JulesConfirmDecision.NotACommand -> {
                offer = null
                armedAt = null
                // Stays THINKING until replyDone or sendRefused. Listening stops before the turn
                // is sent.
                state = JulesTalkState.THINKING
                return listOf(JulesTalkEffect.StopListening, JulesTalkEffect.Send(text))
            }
        }
    }

    /** Silence: the listening window closed with no transcript. Ends the
     *  mode once the idle delay has passed. */
    fun nothingHeard(): List<JulesTalkEffect> {
        // Silence while speaking is not inactivity.
        if (state == JulesTalkState.SPEAKING) return listOf(JulesTalkEffect.Listen(true))
        if (state != JulesTalkState.LISTENING) return listOf()
        // idleS is in seconds: idleS = 30 ends the mode 30000 ms after the last activity.
        if (clock() - lastActivity >= config.idleS * 1000L) {
            val end = texts("idle_timeout")
            val exit = stop(JulesTalkExit.IDLE)
            return if (end.isNotBlank()) {
                exit.filterNot { it is JulesTalkEffect.StopSpeaking } + JulesTalkEffect.Speak(listOf(end))
            } else {
                exit
            }
        }
        return listOf(JulesTalkEffect.Listen(false))
    }

    /** The turn could not be sent: go back to listening. */
    fun sendRefused(): List<JulesTalkEffect> {
        if (state != JulesTalkState.THINKING) return listOf()
        state = JulesTalkState.LISTENING
        return listOf(JulesTalkEffect.Listen(false))
    }

    /** A reply turn finished. [newOffer] is the offer the reply
     *  surfaced, if any — kept for the confirm gate and its prompt is
     *  spoken after the reply. */
    fun replyDone(spoken: String, newOffer: JulesConfirmOffer?): List<JulesTalkEffect> {
        if (state == JulesTalkState.OFF || state == JulesTalkState.PAUSED) return listOf()
        // Each reply replaces the previous offer, even with null.
        offer = newOffer
        armedAt = null
        offerSpoken = false
        val parts = mutableListOf<String>()
        if (spoken.isNotBlank()) parts += spoken
        if (newOffer != null) {
            // When voice confirmation is not allowed, the button-only text replaces the prompt.
            parts += if (JulesVoiceConfirmGuard.allowed(newOffer, config)) {
                newOffer.prompt ?: texts("confirm_question")
            } else {
                texts("confirm_button_only")
            }
            offerSpoken = true
        }
        lastActivity = clock()
        // Nothing to say: listen directly, because speechDone would never come.
        if (parts.isEmpty()) {
            state = JulesTalkState.LISTENING
            return listOf(JulesTalkEffect.Listen(false))
        }
        return say(parts)
    }

    /** TTS finished: arm the decision window now if an offer was spoken,
     *  then listen. */
    fun speechDone(): List<JulesTalkEffect> {
        if (state != JulesTalkState.SPEAKING) return listOf()
        val now = clock()
        // Arming when TTS ends, not when the reply arrives, keeps the window from running down
        // during speech.
        if (offer != null && offerSpoken) armedAt = now
        state = JulesTalkState.LISTENING
        lastActivity = now
        speaking = ""
        return listOf(JulesTalkEffect.Listen(false))
    }

    /** A partial transcript arrived mid-speech. On a barge-in, stop
     *  speaking and go back to listening. */
    fun partialWhileSpeaking(partial: String): List<JulesTalkEffect> {
        if (state != JulesTalkState.SPEAKING) return listOf()
        if (!JulesTalkLogic.isBargeIn(partial, speaking, config)) return listOf()
        offerSpoken = false
        state = JulesTalkState.LISTENING
        lastActivity = clock()
        speaking = ""
        return listOf(JulesTalkEffect.StopSpeaking)
    }

    fun pause(): List<JulesTalkEffect> {
        if (state == JulesTalkState.OFF || state == JulesTalkState.PAUSED) return listOf()
        state = JulesTalkState.PAUSED
        return listOf(JulesTalkEffect.StopSpeaking, JulesTalkEffect.StopListening)
    }

    fun resume(): List<JulesTalkEffect> {
        if (state != JulesTalkState.PAUSED) return listOf()
        state = JulesTalkState.LISTENING
        lastActivity = clock()
        // The offer survives a pause, but its window must be armed again.
        armedAt = null
        return listOf(JulesTalkEffect.Listen(false))
    }

    private fun say(parts: List<String>, push: JulesTalkEffect? = null): List<JulesTalkEffect> {
        val chunks = parts.filter { it.isNotBlank() }
        // All parts blank: no SPEAKING state, since no speechDone would follow.
        if (chunks.isEmpty()) return listen(push)
        state = JulesTalkState.SPEAKING
        speaking = chunks.joinToString(" ")
        // Order: pushed effect, then speech, then listening during speech so a barge-in can be
        // heard.
        return listOfNotNull(push, JulesTalkEffect.Speak(chunks), JulesTalkEffect.Listen(true))
    }

    private fun listen(push: JulesTalkEffect?): List<JulesTalkEffect> {
        state = JulesTalkState.LISTENING
        return listOfNotNull(push, JulesTalkEffect.Listen(false))
    }
}
