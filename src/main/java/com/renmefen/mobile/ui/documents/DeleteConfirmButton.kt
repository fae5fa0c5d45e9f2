/*
 * Renders the confirm button of a document deletion: a click clears the confirmation flag, then
 * hands act a block that deletes the document by uuid and pops the back stack.
 */
package com.renmefen.mobile.ui.documents

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

/**
 * Bouton de confirmation de suppression du document : ferme la confirmation,
 * supprime le document puis revient à l'écran précédent.
 */
@Composable
fun DeleteConfirmButton(
    repo: DocumentRepository,
    scope: CoroutineScope,
    missing: MutableState<Set<String>>,
    store: AuthStore,
    uuid: String,
    nav: NavController,
    confirmDelete: MutableState<Boolean>,
    busyAction: MutableState<String?>,
    error: MutableState<String?>,
    banner: MutableState<String?>,
) {
    // Keyed on these six inputs, the click handler is rebuilt only when one of them changes.
    val onDeleteClick: () -> Unit = remember(repo, scope, missing, store, uuid, nav) {
        {
            confirmDelete.value = false
            act(repo, scope, busyAction, store, error, banner, missing, "delete") { r ->
                r.delete(uuid)
                // Runs only after delete returns, so a throwing delete leaves the screen in place.
                nav.popBackStack()
            }
        }
    }

    TextButton(onClick = onDeleteClick) {
        Text("Supprimer")
    }
}
