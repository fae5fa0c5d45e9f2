/*
 * Shows the delete text button for an agenda event; a click launches deleteAgendaEvent in the
 * given scope with the same state holders, so its deleting flag also controls this button.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.renmefen.mobile.R
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AgendaEventDeleteButton(
    repository: AgendaRepository?,
    scope: CoroutineScope,
    detail: AgendaEventDetail,
    nav: NavController,
    store: AuthStore,
    deleting: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmDelete: MutableState<Boolean>,
) {
    // Reading deleting here recomposes the button and keeps it disabled while deleting is true.
    val leftEnabled = !deleting.value
    TextButton(
        onClick = {
            // Without a repository there is nothing to delete from.
            val repo = repository ?: return@TextButton
            scope.launch {
                deleteAgendaEvent(repo, detail, nav, store, deleting, error, confirmDelete)
            }
        },
        enabled = leftEnabled,
        content = { Text(stringResource(R.string.delete)) },
    )
}
