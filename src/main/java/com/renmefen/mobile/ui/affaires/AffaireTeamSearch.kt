/*
 * Searches users for the trimmed query after a debounce, writing hits, a busy flag and error text
 * into the caller's state.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Debounced user search.
internal suspend fun searchAffaireTeamUsers(
    repo: AffaireFieldRepository?,
    store: AuthStore,
    query: MutableState<String>,
    hits: MutableState<List<AUserHit>>,
    searching: MutableState<Boolean>,
    searchError: MutableState<String?>,
) {
    if (repo == null) return
    // With under two trimmed characters, e.g. "a ", the hits are cleared and no search runs.
    if (query.value.trim().length < 2) {
        hits.value = emptyList()
        return
    }
    delay(store.runtime.searchDebounce)
    searching.value = true
    searchError.value = null
    try {
        hits.value = repo.searchUsers(query.value.trim())
    } catch (e: CancellationException) {
        searching.value = false
        throw e
    } catch (e: Exception) {
        searchError.value = store.errorText(e)
    }
    searching.value = false
}
