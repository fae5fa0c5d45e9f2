/*
 * Re-runs the campaign screen load while the refreshing flag is true, so callers can show refresh
 * progress apart from the loading flag.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

internal suspend fun refreshCampaigns(
    refreshing: MutableState<Boolean>,
    repo: CommunicationRepository,
    store: AuthStore,
    items: MutableState<List<CampaignItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String>,
) {
    refreshing.value = true
    campaignsScreenLoad(repo, store, items, loading, error, status)
    // Cleared only after the suspended load returns.
    refreshing.value = false
}
