/*
 * Wraps the affaire time-entry list in a pull-to-refresh container and passes the caller's state
 * holders through unchanged. A refresh runs loadAffaireTimeEntries in the given scope with
 * ApiCacheBypass as context. It sets refreshing to true before the load and back to false after
 * it, so the indicator tracks the reload. The list gets the same MutableState objects, so its
 * writes show up in the caller as well.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AffaireTimeEntriesBody(
    padding: PaddingValues,
    scope: CoroutineScope,
    repo: AffaireFieldRepository,
    uuid: String,
    store: AuthStore,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    filter: MutableState<String>,
    data: MutableState<ATimeEntries?>,
    loading: MutableState<Boolean>,
    approvable: List<ATimeEntry>,
    items: List<ATimeEntry>,
    writeOn: Boolean,
    banner: MutableState<String?>,
    confirmAll: MutableState<Boolean>,
    busyId: MutableState<Long?>,
    rejecting: MutableState<ATimeEntry?>,
    editing: MutableState<ATimeEntry?>,
    confirmDeleteEntry: MutableState<ATimeEntry?>,
) {
    // The caller's padding goes on the box itself, so the refresh indicator and the list both sit
    // inside it.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        // Pull-to-refresh reloads while bypassing the API cache.
        onRefresh = { scope.launch(ApiCacheBypass) { refreshing.value = true; loadAffaireTimeEntries(repo, uuid, store, error, filter, data, loading); refreshing.value = false } },
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
        // approvable and items arrive already computed; this body does no filtering of its own.
        AffaireTimeEntriesList(approvable, items, repo, scope, uuid, store, writeOn, error, banner, data, filter, confirmAll, loading, busyId, rejecting, editing, confirmDeleteEntry)
    }
}
