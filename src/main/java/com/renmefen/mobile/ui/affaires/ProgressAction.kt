/*
 * Wraps a progress update as a suspend function over AffaireFieldRepository so a shared write
 * helper can run it. The value is fixed at construction and passed through unchanged.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Sets the affaire progress, then reloads the affaire detail. */
internal class ProgressAction(
    private val uuid: String,
    private val progressValue: Int,
    private val repository: AffaireRepository,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val detail: MutableState<AffaireDetail?>,
    private val loading: MutableState<Boolean>
) : suspend (AffaireFieldRepository) -> Unit {
    override suspend fun invoke(fieldRepo: AffaireFieldRepository) {
        fieldRepo.progress(uuid, progressValue)
        // The reload runs only if progress returns without throwing, so a failed write leaves the
        // detail state as it was.
        loadAffaireDetail(repository, uuid, store, error, detail, loading)
    }
}
