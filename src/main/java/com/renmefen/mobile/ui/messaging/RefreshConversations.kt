/*
 * Wraps loadConversations and passes every argument except refreshing straight through, so the
 * refresh indicator stays separate from the loading flag that loadConversations handles.
 */
package com.renmefen.mobile.ui.messaging

import com.renmefen.mobile.data.AuthStore

// Reloads the conversation list, flagging `refreshing` while the load runs.
internal suspend fun refreshConversations(
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    repo: MessagingRepository,
    scopeParam: String,
    store: AuthStore,
    items: androidx.compose.runtime.MutableState<List<MsgConversation>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    query: androidx.compose.runtime.MutableState<String>,
    showArchived: androidx.compose.runtime.MutableState<Boolean>,
    affairesOn: Boolean,
    projectsOn: Boolean,
) {
    // Set before the suspending load, so the flag stays true for the whole time this coroutine
    // waits on it.
    refreshing.value = true
    loadConversations(repo, scopeParam, store, items, loading, error, query, showArchived, affairesOn, projectsOn)
    refreshing.value = false
}
