/*
 * Wraps the team list in a pull-to-refresh container and owns the reload that the pull gesture
 * starts. The refreshing holder drives the indicator. The reload passes loadTeamSync the same
 * error, detail, data, missing and loading holders that the inner box reads, so their new values
 * show up in the list.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppelOffreTeamScreenPullToRefresh(
    padding: PaddingValues,
    scope: CoroutineScope,
    repo: AppelOffreRepository,
    detail: MutableState<AoDetail?>,
    uuid: String,
    data: MutableState<AMembers?>,
    store: AuthStore,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    missing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    canAdd: Boolean,
    roles: List<Pair<String, String>>,
    canUpdate: Boolean,
    canRemove: Boolean,
    banner: MutableState<String?>,
    busy: MutableState<Boolean>,
    menuFor: MutableState<Long?>,
    confirmRemove: MutableState<AMember?>,
) {
    // Rechargement lancé hors du cache de l'API.
    fun refresh() {
        // Runs in the caller's scope with ApiCacheBypass added to the coroutine context, so work
        // inside this launch carries that element.
        scope.launch(ApiCacheBypass) {
            // Set inside the coroutine before the load and cleared only after loadTeamSync
            // returns, so the indicator spans the whole reload.
            refreshing.value = true
            loadTeamSync(repo, uuid, store, error, detail, data, missing, loading)
            refreshing.value = false
        }
    }

    // isRefreshing reads refreshing.value, so the box shows the indicator for as long as refresh
    // keeps that value true.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = { refresh() },
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        AppelOffreTeamScreenBox(
            data = data,
            detail = detail,
            canAdd = canAdd,
            roles = roles,
            canUpdate = canUpdate,
            canRemove = canRemove,
            repo = repo,
            scope = scope,
            uuid = uuid,
            store = store,
            missing = missing,
            error = error,
            banner = banner,
            busy = busy,
            loading = loading,
            menuFor = menuFor,
            confirmRemove = confirmRemove,
        )
    }
}
