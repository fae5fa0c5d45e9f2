/*
 * Renders the empty-list item for the customer list as a lazy-list item lambda. It shows a
 * no-results message when search text or list filters are active, and a no-customers message
 * otherwise.
 */
package com.renmefen.mobile.ui.customers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

internal class CustomersEmptyState(
    private val lc: ListControls,
    private val query: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
            // Whitespace-only search text does not count. For example, a query of "  " with no
            // list filters shows "Aucun client" with no message.
            val hasFilters = query.value.isNotBlank() || lc.query.hasFilters
            KrmEmptyState(
                icon = Icons.Filled.Business,
                title = if (hasFilters) "Aucun résultat" else "Aucun client",
                message = if (hasFilters) "Modifiez la recherche ou les filtres." else null,
            )
        }
}
