/*
 * Wraps the agenda list in a pull-to-refresh container whose gesture reruns affaireAgendaLoad in
 * the given scope, with ApiCacheBypass added to the coroutine context. The refreshing flag drives
 * the indicator, while the load itself also toggles loading and fills the error, zone, events,
 * calendars and permit state that AffaireAgendaPullRefreshContent reads.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.AuthStore
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AffaireAgendaPullRefresh(
    padding: PaddingValues,
    scope: CoroutineScope,
    repository: AffaireFieldRepository,
    uuid: String,
    store: AuthStore,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    zone: MutableState<ZoneId?>,
    events: MutableState<List<AEvent>?>,
    calendars: MutableState<List<ACalendar>>,
    listCan: MutableState<Map<String, Boolean>>,
    loading: MutableState<Boolean>,
    banner: MutableState<String?>,
    open: MutableState<AEvent?>,
) {
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = remember(scope, repository, uuid, store) {
            {
                scope.launch(ApiCacheBypass) {
                    // Both refreshing and loading are true during a pull, but the content shows
                    // its loader only while events is still null.
                    refreshing.value = true
                    try {
                        affaireAgendaLoad(
                            repository,
                            uuid,
                            store,
                            error,
                            zone,
                            events,
                            calendars,
                            listCan,
                            loading,
                        )
                    } finally {
                        // Clears the indicator even when the load throws or the coroutine is
                        // cancelled.
                        refreshing.value = false
                    }
                }
                // Gives the remembered lambda the () -> Unit type that onRefresh takes, instead of
                // returning the launched Job.
                Unit
            }
        },
        modifier = Modifier.fillMaxSize().padding(padding),
    ) {
        AffaireAgendaPullRefreshContent(
            error = error,
            banner = banner,
            events = events,
            loading = loading,
            open = open,
            zone = zone,
        )
    }
}
