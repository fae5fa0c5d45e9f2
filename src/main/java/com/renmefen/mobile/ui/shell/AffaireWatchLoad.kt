package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AffaireItem

import kotlinx.coroutines.CoroutineScope

// Bloc lancé pour la saisie [v] : recharge la liste des affaires via [load].
internal fun loadAffaireWatch(
    v: String,
    store: AuthStore,
    items: MutableState<List<AffaireItem>>,
    error: MutableState<String?>,
    load: suspend (AuthStore, MutableState<List<AffaireItem>>, MutableState<String?>, String) -> Unit,
): suspend CoroutineScope.() -> Unit = { load(store, items, error, v) }
