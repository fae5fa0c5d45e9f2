/*
 * Marks one appel d'offres as lost through the repository, then reloads its detail and shows a
 * confirmation banner.
 */
package com.renmefen.mobile.ui.appelsoffres

import com.renmefen.mobile.data.AuthStore

internal class AppelOffreLoseAction(
    private val uuid: String,
    private val motif: String?,
    private val repo: AppelOffreRepository,
    private val store: AuthStore,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val detailState: androidx.compose.runtime.MutableState<AoDetail?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val bannerState: androidx.compose.runtime.MutableState<String?>,
) {

    /**
     * The steps run in order, so if r.lose throws, the reload and the banner are skipped and the
     * exception reaches the caller. lose uses the parameter r, while the reload uses the stored
     * repo.
     */
    suspend operator fun invoke(r: AppelOffreRepository) {
    r.lose(uuid, motif)
    loadAppelOffre(repo, uuid, store, errorState, detailState, loadingState)
    bannerState.value = "Appel d'offres marqué perdu."
}
}
