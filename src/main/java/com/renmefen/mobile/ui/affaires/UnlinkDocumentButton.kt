/*
 * Renders the confirm button for detaching a document as a callable composable object. Clicking
 * clears unlinkDoc, then passes writeAffaireDetail the shared state holders, a fixed success
 * message and an UnlinkDocumentAndReload for the captured doc. Because doc is a constructor field,
 * each button instance serves exactly one document.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope

internal class UnlinkDocumentButton(
    private val fieldRepo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val store: AuthStore,
    private val uuid: String,
    private val doc: AffaireCommercialDoc,
    private val repo: AffaireRepository,
    private val detail: MutableState<AffaireDetail?>,
    private val unlinkDoc: MutableState<AffaireCommercialDoc?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val busyWrite: MutableState<Boolean>,
    private val okBanner: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // unlinkDoc is set to null before the write is handed off, so the selection is gone even
        // if the write later fails. The label uses the theme's danger color.
        TextButton(onClick = { unlinkDoc.value = null
                    writeAffaireDetail(fieldRepo, scope, busyWrite, store, error, okBanner,
                        "Document détaché.", UnlinkDocumentAndReload(uuid, doc, repo,
                            store, error, detail, loading)) }, content = { Text("Détacher", color = KrmTheme.danger) })
    }
}
