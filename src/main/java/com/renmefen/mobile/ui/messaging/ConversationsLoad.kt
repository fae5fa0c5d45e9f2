/*
 * Fetches conversations for one scope, removes categories that are switched off, keeps either
 * archived or active ones to match the chip, and publishes the result to Compose state.
 */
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
    // Clearing the old error means a successful reload hides an earlier failure, and the finally
    // block resets loading even when the fetch throws.
    loading.value = true; error.value = null
    try {
        val scope = scopeParam
        // A blank or whitespace-only search becomes null, so no query is sent.
        val q = query.value.takeIf { it.isNotBlank() }
        val resp = repository.conversations(
            scope = scope, archived = showArchived.value, query = q)
        // For example, with affairesOn false and projectsOn true, "affaire" conversations are
        // dropped and "project" ones stay.
        val list = resp.conversations
            .filter { affairesOn || it.category != "affaire" }
            .filter { projectsOn || it.category != "project" }
        // The server adds archived conversations when asked; the chip keeps only one kind.
        val filtered = if (showArchived.value) list.filter { it.isArchived == true }
            else list.filter { it.isArchived != true }
        items.value = filtered
    } catch (e: Exception) { error.value = store.errorText(e) }
    finally { loading.value = false }
}
