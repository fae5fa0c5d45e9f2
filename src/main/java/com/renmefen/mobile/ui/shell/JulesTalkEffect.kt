/*
 * Closed set of commands, each a data class carrying its payload or a data object singleton, so a
 * when over them can be exhaustive.
 */
package com.renmefen.mobile.ui.shell

/** Side-effects the talk host executes. */
sealed class JulesTalkEffect {
    data class Listen(val bargeIn: Boolean = false) : JulesTalkEffect()
    data object StopListening : JulesTalkEffect()
    data class Send(val text: String) : JulesTalkEffect()
    data class Confirm(val target: JulesVoiceTarget) : JulesTalkEffect()
    data class Cancel(val target: JulesVoiceTarget) : JulesTalkEffect()
    data class Speak(val sentences: List<String>) : JulesTalkEffect()
    data object StopSpeaking : JulesTalkEffect()
    /**
     * The reason is one of the JulesTalkExit values, such as IDLE or MIC_LOST.
     */
    data class Ended(val reason: JulesTalkExit) : JulesTalkEffect()
}
