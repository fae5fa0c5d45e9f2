/*
 * Renders the button that confirms lifting a reserve. A click closes the lift prompt, then hands
 * liftReserveAction to runReceptionAction together with the screen's busy, error, banner, list,
 * listCan and loading states. "Réserve levée." is passed as the completion text.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

@Composable
fun AffaireReceptionsLiftButton(
    repo: AffaireFieldRepository,
    scope: CoroutineScope,
    uuid: String,
    store: AuthStore,
    rec: Reception,
    res: Reserve,
    noteState: MutableState<String>,
    liftingState: MutableState<Pair<Reception, Reserve>?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    bannerState: MutableState<String?>,
    listState: MutableState<List<Reception>?>,
    listCanState: MutableState<Map<String, Boolean>>,
    loadingState: MutableState<Boolean>,
) {
    // The lambda is rebuilt only when one of these keys changes. The other state holders stay as
    // captured when it was built.
    val onClick = remember(repo, scope, uuid, store, rec, res, noteState) {
        {
            // Clearing the pair closes the prompt before the action starts. The action still
            // targets rec and res because they are captured.
            liftingState.value = null
            runReceptionAction(
                repo = repo,
                scope = scope,
                busy = busyState,
                store = store,
                error = errorState,
                banner = bannerState,
                uuid = uuid,
                list = listState,
                listCan = listCanState,
                loading = loadingState,
                done = "Réserve levée.",
            ) { r -> liftReserveAction(r, uuid, rec, res, noteState) }
        }
    }
    TextButton(onClick = onClick) { Text("Lever la réserve") }
}
