/*
 * Shows the shared sort menu for the agenda list's ListControls; the RowScope receiver limits
 * calls to a Row's content.
 */
package com.renmefen.mobile.ui.agenda

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun RowScope.AgendaListSortButton(controls: ListControls) {
    KrmSortMenuButton(controls)
}
