/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.renmefen.mobile.ui.leaves

private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<LeaveItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
