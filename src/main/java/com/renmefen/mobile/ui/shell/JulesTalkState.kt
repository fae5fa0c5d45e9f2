package com.renmefen.mobile.ui.shell

/**
 * Lifecycle of the conversational mode. The label of each state lives
 * in the texts map under `state_<key>`.
 */
enum class JulesTalkState(val key: String) {
    /**
     * Each key must match a state_<key> entry in JulesTalkTexts, or the label comes out empty.
     */
    OFF("off"),
    LISTENING("listening"),
    THINKING("thinking"),
    SPEAKING("speaking"),
    PAUSED("paused"),
}
