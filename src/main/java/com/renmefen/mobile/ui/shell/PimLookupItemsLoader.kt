package com.renmefen.mobile.ui.shell

import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.pim.PimProductItem
import com.renmefen.mobile.ui.pim.PimRepository

// Loads up to 5 PIM products matching the query (blank query means no filter)
// for the dashboard's product lookup card; a failed request yields an empty list.
internal suspend fun loadPimLookupItems(
    repository: PimRepository,
    query: String,
    state: MutableState<List<PimProductItem>>,
) {
    // Requests page 1 sorted by name ascending; any exception becomes null.
    val items = runCatching { repository.list(if (query.isBlank()) null else query, null, null, null, "name", "asc", 1).items }.getOrNull()
    // A failure replaces earlier results with an empty list.
    state.value = (items ?: emptyList()).take(5)
}
