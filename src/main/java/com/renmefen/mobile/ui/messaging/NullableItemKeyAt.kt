/*
 * Maps a list index to its item, then to that item's key.
 */
package com.renmefen.mobile.ui.messaging

class NullableItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
