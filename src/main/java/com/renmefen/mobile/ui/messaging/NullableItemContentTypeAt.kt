/*
 * Maps a list index to its item, then to that item's content type.
 */
package com.renmefen.mobile.ui.messaging

class NullableItemContentTypeAt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
