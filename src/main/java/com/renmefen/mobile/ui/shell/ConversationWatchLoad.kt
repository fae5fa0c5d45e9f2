package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.messaging.MsgConversation

import kotlinx.coroutines.CoroutineScope

// Bloc lancé pour la saisie [v] : recharge la liste des conversations via [load].
internal fun loadConversationWatch(
    v: String,
    store: AuthStore,
    items: MutableState<List<MsgConversation>>,
    error: MutableState<String?>,
    load: suspend (AuthStore, MutableState<List<MsgConversation>>, MutableState<String?>, String) -> Unit,
): suspend CoroutineScope.() -> Unit = { load(store, items, error, v) }
