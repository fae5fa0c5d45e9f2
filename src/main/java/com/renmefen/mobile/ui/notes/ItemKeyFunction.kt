/*
 * Wraps a per-item key lambda so callers can request keys by list index.
 */
package com.renmefen.mobile.ui.notes

class ItemKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
