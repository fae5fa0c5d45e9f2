/*
 * Exposes a customer detail reload under its own name by delegating to loadCustomer.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore

/**
 * Passes every argument through unchanged and returns whatever loadCustomer returns.
 */
internal suspend fun reloadCustomerDetail(
    repository: CustomerRepository,
    uuid: String,
    store: AuthStore,
    error: (String?) -> Unit,
    detail: (CustomerDetail?) -> Unit,
    loading: (Boolean) -> Unit,
) = loadCustomer(
    repository = repository,
    uuid = uuid,
    store = store,
    error = error,
    detail = detail,
    loading = loading,
)
