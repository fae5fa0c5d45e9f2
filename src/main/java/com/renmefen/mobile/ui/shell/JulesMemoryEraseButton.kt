/*
 * Shows a delete button that erases every conversation through the repository on the caller's
 * coroutine scope, then reports the outcome through caller-owned state holders. After the call
 * ends, busy and eraseAsk are cleared whether it succeeded or failed, and either notice or error
 * is set.
 */
package com.renmefen.mobile.ui.shell

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun JulesMemoryEraseButton(
    ok: Boolean,
    repo: JulesMemoryRepository?,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    session: SessionStore.Session,
    nav: NavController,
    store: AuthStore,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    eraseAsk: MutableState<Boolean>,
) {
    // Disabled while a request runs, so a second tap cannot start an overlapping delete.
    val enabled = ok && !busy.value
    val context = LocalContext.current
    val onClick: () -> Unit = remember(repo, scope, session, nav, store, context) {
        {
            // With a null repository the click does nothing and busy stays unchanged.
            if (repo != null) {
                busy.value = true
                scope.launch {
                    // runCatching turns any thrown exception into a failed Result, so busy is
                    // still reset and the error message is shown instead of the coroutine failing.
                    val r = runCatching { repo.deleteAllConversations() }
                    busy.value = false
                    eraseAsk.value = false
                    if (r.isSuccess) {
                        // Conversations vidées côté serveur → les vider aussi côté mobile.
                        JulesConversation.forgetStored(context, session.id); JulesMemoryEvents.notifyConversationsErased()
                        notice.value = "Historique effacé."
                    } else {
                        error.value = "No se pudo borrar los datos de la mente de Jules."
                    }
                }
            }
        }
    }
    TextButton(onClick = onClick, enabled = enabled, content = { Icon(Icons.Filled.DeleteForever, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(t("local.jules.memory.erase", "Effacer")) })
}
