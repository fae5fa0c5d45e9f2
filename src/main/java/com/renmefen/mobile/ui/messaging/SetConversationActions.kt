/*
 * No-argument click lambda that selects this conversation by storing it in the shared actions
 * state.
 */
package com.renmefen.mobile.ui.messaging

internal class SetConversationActions(
    private val conversation: MsgConversation,
    private val actions: androidx.compose.runtime.MutableState<MsgConversation?>,
) : (() -> kotlin.Unit) {
    override fun invoke() {
        actions.value = conversation
    }
}
