/*
 * Shows the empty placeholder for the mail list inside a lazy list item. The hint text depends on
 * whether any search or filter is active.
 */
package com.renmefen.mobile.ui.communication

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun LazyItemScope.MailEmptyState(controls: ListControls, queryState: MutableState<String>, unreadOnlyState: MutableState<Boolean>, folderState: MutableState<String?>) {
    // The hint about fetching messages from the accounts appears only when the query is blank,
    // unread-only is off, no folder is chosen and controls.query has no filters. If any one of
    // these is set, for example a folder, the hint to change the search instead appears.
    KrmEmptyState(
        Icons.Filled.Email,
        "Aucun e-mail",
        if (queryState.value.isBlank() && !unreadOnlyState.value && folderState.value == null && !controls.query.hasFilters) "Relevez les comptes pour importer les derniers messages." else "Modifiez la recherche ou les filtres."
    )
}
