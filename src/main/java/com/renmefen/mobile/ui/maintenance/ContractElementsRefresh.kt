package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/** Détail contrat : recharge la liste des éléments du contrat en signalant le rafraîchissement. */
suspend fun contractElementsRefresh(
    refreshing: MutableState<Boolean>,
    repository: MaintenanceRepository,
    contractUuid: String,
    store: AuthStore,
    error: MutableState<String?>,
    items: MutableState<List<MaintElementRowDto>>
) {
    // Set before loading so the indicator covers the whole load; it is cleared only after
    // loadContractElements returns.
    refreshing.value = true
    loadContractElements(repository, contractUuid, store, error, items)
    refreshing.value = false
}
