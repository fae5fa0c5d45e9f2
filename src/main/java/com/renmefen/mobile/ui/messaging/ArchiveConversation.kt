/*
 * Archives a conversation through the repository, then drops it from the shown list by uuid; if
 * the call throws, the list stays unchanged and the error text is set.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore

internal suspend fun archiveConversation(
    repo: MessagingRepository?, c: MsgConversation,
    store: AuthStore,
    items: MutableState<List<MsgConversation>>,
    error: MutableState<String?>) {
    try { repo?.archive(c.uuid); items.value = items.value.filter { it.uuid != c.uuid } }
    catch (e: Exception) { error.value = store.errorText(e) }
}
