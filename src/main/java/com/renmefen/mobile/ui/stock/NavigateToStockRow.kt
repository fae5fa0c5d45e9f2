/*
 * Packs navigation to one stock row's detail route into a reusable click callback.
 */
package com.renmefen.mobile.ui.stock

import androidx.navigation.NavController

internal class NavigateToStockRow(private val nav: NavController, private val row: StockItemRow) : () -> Unit {
    override operator fun invoke() {
        nav.navigate("stock/" + row.uuid)
    }
}
