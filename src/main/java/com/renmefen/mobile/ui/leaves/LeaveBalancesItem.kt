/*
 * Shows the balance card for the loaded page, and passes an empty list while no page or no
 * balances have been loaded.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The balances list item. */
internal class LeaveBalancesItem(
    private val title: String,
    private val data: MutableState<LeavesPage?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() = LeaveBalanceCard(title, data.value?.balances?.items ?: emptyList())
}
