/*
 * Shows a "Voir tout" link that passes the messaging tab route to navigateTab when tapped.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController

@Composable
internal fun ConversationsListSeeAllLink(nav: NavController) {
    // Reused until nav changes.
    val goMessaging = remember(nav) { { navigateTab(nav, "messaging") } as () -> Unit }
    AddLink("Voir tout", goMessaging)
}
