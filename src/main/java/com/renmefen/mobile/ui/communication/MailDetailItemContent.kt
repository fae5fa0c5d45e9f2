/*
 * Renders, inside a lazy list item, a mail's excerpt and a button that loads the full message
 * through openFullBody. The caller owns all the mutable states: openFullBody receives the body,
 * visibility, loading and error states, and this item reads fullLoading to relabel and disable its
 * button.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmBody
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmSecondaryButton
import com.renmefen.mobile.ui.components.KrmSectionLabel

import kotlinx.coroutines.CoroutineScope

/** Élément du détail d'un mail : extrait du message (si non vide) et bouton d'ouverture du
 *  message complet, désactivé pendant son chargement. */
@Composable
internal fun LazyItemScope.MailExcerptItem(
    d: MailDetail,
    fullBody: MutableState<MailBody?>,
    showFull: MutableState<Boolean>,
    repo: CommunicationRepository,
    scope: CoroutineScope,
    fullLoading: MutableState<Boolean>,
    uuid: String,
    store: AuthStore,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        KrmSectionLabel("Message (extrait)", Modifier.padding(horizontal = 0.dp))
        // A blank or whitespace-only excerpt becomes null, so no empty card is drawn.
        val excerpt = d.excerpt?.takeIf { it.isNotBlank() }
        if (excerpt != null) {
            KrmCard(padding = 14.dp) {
                KrmBody(excerpt)
            }
        }
        // The click lambda is remembered so recomposition reuses one instance while the listed
        // keys stay equal, and a change to any of them builds a new lambda.
        val onOpen = remember(fullBody, showFull, repo, scope, fullLoading, uuid, store) {
            { openFullBody(repo, scope, fullBody, showFull, uuid, store, fullLoading, error) }
        }
        // While fullLoading is true the button is disabled, so tapping it cannot start a second
        // load.
        KrmSecondaryButton(
            text = if (fullLoading.value) "Lecture sur la bo\u00eete\u2026" else "Voir le message complet",
            modifier = Modifier.fillMaxWidth(),
            icon = Icons.Filled.MailOutline,
            enabled = !fullLoading.value,
            onClick = onOpen,
        )
    }
}
