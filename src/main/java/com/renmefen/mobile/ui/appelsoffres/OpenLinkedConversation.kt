/*
 * Fetches the conversation linked to one tender through MessagingRepository.openLinked, stores it
 * in ConversationCache, then navigates to it by its uuid.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.messaging.ConversationCache
import com.renmefen.mobile.ui.messaging.MessagingRepository

internal class OpenLinkedConversation(
    private val store: AuthStore,
    private val uuid: String,
    private val nav: NavController,
) {
    suspend operator fun invoke(api: AppelOffreRepository) {
        // With no session it returns silently, and there is no navigation.
        val session = store.session ?: return
        val conv = MessagingRepository(session).openLinked("appels_offres", uuid)
        ConversationCache.put(conv)
        nav.navigate("messaging/conv/${conv.uuid}")
    }
}
