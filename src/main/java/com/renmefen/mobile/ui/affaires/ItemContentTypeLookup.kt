/*
 * Turns a per-row content-type function into a lookup by list index.
 */
package com.renmefen.mobile.ui.affaires

class ItemContentTypeLookup(
    private val contentType: (ProfitRow) -> Any?,
    private val items: List<ProfitRow>,
) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
