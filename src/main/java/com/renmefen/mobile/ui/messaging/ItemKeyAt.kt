/*
 * Turns a per-item key function into a key lookup by position in items.
 */
package com.renmefen.mobile.ui.messaging

internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
