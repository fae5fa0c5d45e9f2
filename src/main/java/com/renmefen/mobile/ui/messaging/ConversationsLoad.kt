package com.renmefen.mobile.ui.messaging

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

internal suspend fun loadConversations(
    repository: MessagingRepository,
    scopeParam: String, store: AuthStore,
    items: MutableState<List<MsgConversation>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    showArchived: MutableState<Boolean>,
    affairesOn: Boolean, projectsOn: Boolean
) {
    // Clears the previous error; the finally block resets loading even when the request fails.
    loading.value = true; error.value = null
    try {
        val scope = scopeParam
        // A blank query is sent as null.
        val q = query.value.takeIf { it.isNotBlank() }
        val resp = repository.conversations(
            scope = scope, withArchived = projectsOn, query = q)
        val list = resp.conversations
            .filter { affairesOn || !it.managedByAffaire }
            .filter { projectsOn || !it.managedByProject }
        // Archive status filtering applies only when projects are on; otherwise every returned
        // conversation is kept.
        val filtered = if (!projectsOn) list
            else if (showArchived.value) list.filter { it.status == "archived" }
            else list.filter { it.status != "archived" }
        items.value = filtered
    } catch (e: Exception) { error.value = store.errorText(e) }
    finally { loading.value = false }
}
