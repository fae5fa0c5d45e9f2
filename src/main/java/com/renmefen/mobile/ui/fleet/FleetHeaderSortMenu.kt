/*
 * Puts the shared sort menu button, driven by the fleet list controls, into a header row.
 */
package com.renmefen.mobile.ui.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls

internal class FleetHeaderSortMenu(
    private val controls: ListControls,
) {
    @Composable
    operator fun RowScope.invoke() {
        KrmSortMenuButton(controls)
    }
}
