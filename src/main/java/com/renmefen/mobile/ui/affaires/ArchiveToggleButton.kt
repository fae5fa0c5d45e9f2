/*
 * Renders the confirm button of the archive toggle as a callable composable object. Clicking
 * clears confirmArchive, then passes writeAffaireDetail the shared state holders, a success
 * message and an ArchiveToggleAction. The message is chosen from the captured archived flag.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

internal class ArchiveToggleButton(
    private val fieldRepo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val archived: Boolean,
    private val uuid: String,
    private val repo: AffaireRepository,
    private val detail: MutableState<AffaireDetail?>,
    private val confirmArchive: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val busyWrite: MutableState<Boolean>,
    private val okBanner: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // confirmArchive is cleared before the write starts, so it stays false even if the write
        // fails. The message names the new state: archived true gives the first message, because
        // the action writes the negation.
        TextButton(onClick = { confirmArchive.value = false
                    writeAffaireDetail(fieldRepo, scope, busyWrite, store, error, okBanner,
                        if (archived) "Affaire déclassée." else "Affaire classée.",
                        ArchiveToggleAction(uuid, archived, repo, store, error, detail,
                            loading)) }, content = { Text("Confirmer") })
    }
}
