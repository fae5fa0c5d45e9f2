/*
 * Shows the card for a tender's discussion thread, with its message count, the time of the last
 * message and an unread badge. Tapping it opens that conversation by uuid.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.renmefen.mobile.ui.messaging.relativeTime
import com.renmefen.mobile.ui.theme.KrmTheme

@Composable
internal fun AoConversationLinkItem(conv: AoConversation, nav: NavController) {
    // A null unread count is passed to the badge as 0.
    AoLinkCard(
        icon = Icons.Filled.Forum,
        color = KrmTheme.warning,
        title = "Discussion de l'appel d'offre",
        subtitle = buildString {
            // A null message count is shown as "0 message(s)".
            append("${conv.messagesCount ?: 0} message(s)")
            // The relative time is appended only when a last message time exists, giving for
            // example "3 message(s) · " followed by that time.
            conv.lastMessageAt?.let { append(" · ${relativeTime(it)}") }
        },
        badge = conv.unreadCount ?: 0,
        onClick = { nav.navigate("messaging/conv/${conv.uuid}") },
    )
}
