/*
 * Supplies the customer list's header actions as a row-scope composable lambda: an optional create
 * button, an export button and a sort menu. Every state it holds belongs to the caller. A create
 * tap only sets the creating flag, while export is handed to exportCustomers with the current list
 * controls and search text.
 */
package com.renmefen.mobile.ui.customers

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmExportButton
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls
import kotlinx.coroutines.CoroutineScope

internal class CustomersHeaderActions(
    private val repo: CustomerRepository,
    private val scope: CoroutineScope,
    private val lc: ListControls,
    private val context: Context,
    private val store: AuthStore,
    private val canCreate: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
            // The add button appears only while canCreate is true, and reading the state here
            // makes the row recompose when it changes.
            if (canCreate.value) {
                IconButton(onClick = { creating.value = true }) {
                    Icon(Icons.Filled.Add, contentDescription = "Nouveau client")
                }
            }
            // The button's busy look follows the exporting state. The click passes that same
            // state, plus error, the list controls and the search query, to exportCustomers.
            KrmExportButton(
                busy = exporting.value,
                onClick = { exportCustomers(repo, scope, exporting, context, store, error, lc, query) },
            )
            // The sort menu works on the shared list controls, with CUSTOMER_FALLBACK_SORTS passed
            // alongside them.
            KrmSortMenuButton(lc, CUSTOMER_FALLBACK_SORTS)
        }
}
