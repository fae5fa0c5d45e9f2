package com.renmefen.mobile.ui.maintenance

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

// Reloads the contract list, leaving the paging arguments at their defaults.
internal suspend fun reloadContractsVariant(repo: MaintenanceRepository, wave2: Boolean, store: AuthStore, loadingMore: MutableState<Boolean>, items: MutableState<List<MaintContractDto>>, loading: MutableState<Boolean>, error: MutableState<String?>, status: MutableState<String>, sortKey: MutableState<String>, query: MutableState<String>, mine: MutableState<Boolean>, counts: MutableState<Map<String, Int>>, page: MutableState<Int>, lastPage: MutableState<Int>, sortOptions: MutableState<List<ListSortOption>>, appliedSort: MutableState<String>, listCan: MutableState<Map<String, Boolean>>) = maintenanceContractsScreenLoad(repo, wave2, store, loadingMore, items, loading, error, status, sortKey, query, mine, counts, page, lastPage, sortOptions, appliedSort, listCan)
