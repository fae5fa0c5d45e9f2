/*
 * Renders the discussion link card and, on tap, runs OpenLinkedConversation through Act under the
 * action key "conversation". busyAction is the shared state: while it holds that key, the subtitle
 * shows an opening label. The error, banner and missing states are handed to Act along with it.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

/** Discussion de l'appel d'offre. */
internal class DiscussionLinkItem(
    private val api: AppelOffreRepository,
    private val scope: CoroutineScope,
    private val busyAction: MutableState<String?>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val missing: MutableState<Set<String>>,
    private val store: AuthStore,
    private val uuid: String,
    private val nav: NavController,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Must match the key string passed to act.invoke below, or the busy label never shows.
        val busy = busyAction.value == "conversation"
        run {
            // The MutableState holders busyAction, error and banner are not keys because the same
            // holder objects are captured by reference. A new Act is built on every tap.
            val onClick = remember(api, scope, missing, store, uuid, nav) {
                {
                    val act = Act(api, scope, busyAction, store, error, banner, missing)
                    // A bound reference to the suspending invoke of a fresh
                    // OpenLinkedConversation, which takes the repository as its argument.
                    act.invoke("conversation", OpenLinkedConversation(store, uuid, nav)::invoke)
                    Unit
                }
            }
            AoLinkCard(
                icon = Icons.Filled.Forum,
                color = KrmTheme.warning,
                title = "Discussion de l'appel d'offre",
                subtitle = if (busy) "Ouverture…" else "Démarrer la discussion avec l'équipe",
                onClick = onClick,
            )
        }
    }

}
