package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.ListControls

/**
 * Recharge la liste des clients — délègue à [loadCustomers]
 * avec ses paramètres par défaut.
 */
internal suspend fun reloadCustomers(
    customers: CustomerRepository,
    list: ListControls,
    authStore: AuthStore,
    loadingMore: MutableState<Boolean>,
    items: MutableState<List<CustomerItem>>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    query: MutableState<String>,
    canCreate: MutableState<Boolean>,
    page: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    total: MutableState<Int?>,
) = loadCustomers(
    repo = customers,
    controls = list,
    store = authStore,
    loadingMore = loadingMore,
    customers = items,
    loading = loading,
    error = error,
    search = query,
    canCreate = canCreate,
    page = page,
    hasMore = hasMore,
    total = total,
)
