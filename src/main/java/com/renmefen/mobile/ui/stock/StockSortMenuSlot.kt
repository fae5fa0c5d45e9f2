/*
 * Adds the shared sort menu button to the stock list, using STOCK_FALLBACK_SORTS as its sort
 * options.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.runtime.Composable
import com.renmefen.mobile.ui.components.KrmSortMenuButton
import com.renmefen.mobile.ui.components.ListControls

@Composable
internal fun StockSortMenuSlot(lc: ListControls) {
        KrmSortMenuButton(lc, STOCK_FALLBACK_SORTS)
}
