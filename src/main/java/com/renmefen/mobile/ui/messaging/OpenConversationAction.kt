/*
 * Used as a no-argument click lambda: it stores the conversation in ConversationCache before
 * navigating to the route built from its uuid.
 */
package com.renmefen.mobile.ui.messaging

internal class OpenConversationAction(
    private val conversation: MsgConversation,
    private val navController: androidx.navigation.NavController,
) : (() -> kotlin.Unit) {
    override fun invoke() {
        ConversationCache.put(conversation)
        navController.navigate("messaging/conv/${conversation.uuid}")
    }
}
