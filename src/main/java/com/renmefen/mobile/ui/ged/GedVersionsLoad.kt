package com.renmefen.mobile.ui.ged

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Recharge l'historique des versions de [file] ; une erreur va dans [error]. */
internal suspend fun loadVersions(
    repo: GedRepository, file: GedFile, data: MutableState<GedVersions?>,
    store: AuthStore, error: MutableState<String?>,
) {
    try { data.value = repo.versions(file.uuid) } catch (e: Exception) { error.value = gedActionError(e) { store.errorText(it) } }
}
