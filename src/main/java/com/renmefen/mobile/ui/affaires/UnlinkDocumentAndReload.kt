/*
 * Wraps detaching one commercial document as a suspend function over AffaireFieldRepository. The
 * affaire is addressed by uuid, and the document by its own uuid, which is read from doc when the
 * action is invoked.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Detaches the document from the affaire, then reloads the affaire detail. */
internal class UnlinkDocumentAndReload(
    private val uuid: String,
    private val doc: AffaireCommercialDoc,
    private val repository: AffaireRepository,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val detail: MutableState<AffaireDetail?>,
    private val loading: MutableState<Boolean>
) : suspend (AffaireFieldRepository) -> Unit {
    override suspend fun invoke(fieldRepo: AffaireFieldRepository) {
        fieldRepo.unlinkDocument(uuid, doc.uuid)
        // The reload runs only after unlinkDocument returns, so a failure leaves the detail
        // unreloaded.
        loadAffaireDetail(repository, uuid, store, error, detail, loading)
    }
}
