/*
 * Wraps the archive toggle as a suspend function over AffaireFieldRepository so a shared write
 * helper can run it. The archived flag is captured at construction, and the action writes its
 * negation.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Flips the archived flag of the affaire, then reloads the affaire detail. */
internal class ArchiveToggleAction(
    private val uuid: String,
    private val archived: Boolean,
    private val repository: AffaireRepository,
    private val store: AuthStore,
    private val error: MutableState<String?>,
    private val detail: MutableState<AffaireDetail?>,
    private val loading: MutableState<Boolean>
) : suspend (AffaireFieldRepository) -> Unit {
    override suspend fun invoke(fieldRepo: AffaireFieldRepository) {
        fieldRepo.archive(uuid, !archived)
        // The reload runs only after archive returns; if archive throws, the detail is not
        // reloaded.
        loadAffaireDetail(repository, uuid, store, error, detail, loading)
    }
}
