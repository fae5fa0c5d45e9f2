/*
 * Turns a per-row key function into a key lookup by index.
 */
package com.renmefen.mobile.ui.affaires

class ItemKeyLookup(
    private val key: (ProfitRow) -> Any,
    private val items: List<ProfitRow>,
) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
