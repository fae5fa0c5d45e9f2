/*
 * Models each event a streamed live-assist turn can emit as one sealed type, so a `when` over
 * JulesEvent can be exhaustive; Start, DirectAction and Done may each carry a nullable
 * conversationId.
 */
package com.renmefen.mobile.ui.shell

// ■ JULES — Ereignisse eines Live-Assist-Turns (Stream vom Server).
sealed class JulesEvent {
    data class Chunk(val text: String) : JulesEvent()

    data class DirectAction(
        val url: String?,
        val label: String?,
        val conversationId: Long?,
    ) : JulesEvent()

    /**
     * The speech-related fields default to null, so a turn can finish without any voice output or
     * confirmation.
     */
    data class Done(
        val conversationId: Long?,
        val messageId: Long?,
        val speech: String? = null,
        val speechConfirm: String? = null,
        val voiceConfirmable: Boolean? = null,
    ) : JulesEvent()

    data class Error(val message: String) : JulesEvent()

    data class Navigate(val nav: JulesNavigate) : JulesEvent()

    data class ServerAction(val action: AiServerActionDto) : JulesEvent()

    data class Start(val conversationId: Long?) : JulesEvent()

    // Fortschritts-Phase: Start (Step) und Abschluss (StepDone) über dieselbe id.
    data class Step(val id: String, val label: String) : JulesEvent()

    data class StepDone(val id: String) : JulesEvent()

    data object ToolDone : JulesEvent()

    data class ToolStart(val message: String?) : JulesEvent()
}
