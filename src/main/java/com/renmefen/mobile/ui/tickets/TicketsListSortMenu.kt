/*
 * Places the shared sort menu button, driven by the given ListControls, inside a row.
 */
package com.renmefen.mobile.ui.tickets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun RowScope.TicketsListSortMenu(
    lc: ListControls,
) {
    KrmSortMenuButton(lc)
}
