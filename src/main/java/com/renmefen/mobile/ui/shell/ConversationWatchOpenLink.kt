/*
 * Shows an "Ouvrir" link that opens one conversation's route under messaging, built from its uuid.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun ConversationWatchOpenLink(nav: NavController, conversationUuid: String) {
    // A different uuid yields a new callback pointing at that conversation.
    val goConversation = remember(nav, conversationUuid) {
        { nav.navigate("messaging/conv/$conversationUuid") } as () -> Unit
    }
    AddLink("Ouvrir", goConversation)
}
