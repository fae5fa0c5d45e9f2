/*
 * Shows communication campaigns filtered by a row of status chips, with pull-to-refresh and a
 * details sheet. Screen state lives in remembered MutableState holders, and the holders themselves
 * are passed to campaignsScreenLoad, refreshCampaigns and CampaignsScreenRefreshContent, so those
 * helpers read and write the same values the screen draws. Loading starts from a LaunchedEffect
 * keyed on repository and status, while a manual refresh runs in a coroutine launched with
 * ApiCacheBypass.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.ApiCacheBypass
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.launch

// The campaigns screen keeps the screen state, loads the campaigns for the selected status,
// draws the filter chips, the error banner, the pull-to-refresh list and the details sheet.
// load() and CampaignSheet are declared elsewhere in this file.
@Composable
fun CampaignsScreen(nav: NavController) {
    val store = LocalAuthStore.current; val scope = rememberCoroutineScope()
    // repo is null without a session; a new session builds a new CommunicationRepository, which
    // also restarts the effect below.
    val repo = remember(store.session) { store.session?.let { CommunicationRepository(it) } }
    // The list is cleared and loaded again whenever the repository or the selected status changes.
    val statusState = remember { mutableStateOf("") }; var status by statusState; val itemsState = remember { mutableStateOf<List<CampaignItem>>(emptyList()) }; var items by itemsState
    // Loading starts true, so the first frame counts as loading before the effect runs; refreshing
    // only drives the pull indicator.
    val loadingState = remember { mutableStateOf(true) }; val refreshing = remember { mutableStateOf(false) }
    // open holds the uuid of the campaign whose sheet is shown, or null when no sheet is open.
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState; val openState = remember { mutableStateOf<String?>(null) }; var open by openState
    // A key change cancels the running load before a new one starts; a null repo is passed through
    // as is.
    LaunchedEffect(repo, status) { items = emptyList(); campaignsScreenLoad(repo, store, itemsState, loadingState, errorState, statusState) }

    // The empty value means no filter and equals the initial status, so "Toutes" starts selected.
    val statuses = listOf("" to "Toutes", "sent" to "Envoyées", "sending" to "En cours", "scheduled" to "Planifiées", "draft" to "Brouillons")
    KrmScaffold(title = "Campagnes", onBack = { nav.popBackStack() }) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(KrmTheme.spacing), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping the selected chip writes an equal value, so the effect keys stay the
                // same and nothing reloads.
                statuses.forEach { (value, label) -> KrmChip(label, status == value) { status = value } }
            }
            error?.let { KrmErrorBanner(it, Modifier.padding(horizontal = KrmTheme.spacing).padding(bottom = 8.dp)) }
            // Without a session the refresh does nothing.
            PullToRefreshBox(isRefreshing = refreshing.value, onRefresh = { scope.launch(ApiCacheBypass) { repo?.let { refreshCampaigns(refreshing, it, store, itemsState, loadingState, errorState, statusState) } } }, modifier = Modifier.fillMaxSize()) {
                CampaignsScreenRefreshContent(itemsState, openState, loadingState, errorState)
            }
        }
    }
    // Drawn after the scaffold, and its dismiss callback clears open, which removes the sheet.
    open?.let { uuid -> CampaignSheet(uuid) { open = null } }
}
