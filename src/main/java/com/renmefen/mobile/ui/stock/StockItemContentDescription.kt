/*
 * Adds an accessibility description to a stock item only when that item is under its alert
 * threshold.
 */
package com.renmefen.mobile.ui.stock

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class StockItemContentDescription(private val alert: Boolean, private val row: StockItemRow) : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        if (alert) {
            // The label uses the row's name, then its sku, then "Article". When alert is false,
            // nothing is set.
            semantics.contentDescription = "${row.name ?: row.sku ?: "Article"}, sous le seuil minimum"
        }
    }
}
