package com.renmefen.mobile.ui.shell

/** Why a conversation ended. */
enum class JulesTalkExit {
    BUTTON, PHRASE, IDLE, BACKGROUND, CALL, MIC_LOST, CLOSED
}
