/*
 * Runs one debounced document search. It waits searchDebounce, then stores the results for the
 * trimmed query in hitsState, with searchingState raised during the request and errorState set on
 * failure.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

class AffaireLinkSearch(
    private val repo: AffaireFieldRepository?,
    private val store: AuthStore,
    private val queryState: MutableState<String>,
    private val hitsState: MutableState<List<ADocHit>>,
    private val searchingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) {
    suspend fun run() {
        val r = repo ?: return
        // A query such as " a " trims to one character, so the hits are cleared without waiting or
        // sending a request.
        if (queryState.value.trim().length < 2) {
            hitsState.value = emptyList()
            return
        }
        delay(store.runtime.searchDebounce)
        searchingState.value = true
        errorState.value = null
        try {
            hitsState.value = r.searchDocuments(queryState.value.trim())
        } catch (e: CancellationException) {
            searchingState.value = false
            throw e
        } catch (e: Exception) {
            errorState.value = fieldError(store, e)
        }
        searchingState.value = false
    }
}
