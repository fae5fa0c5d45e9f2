/*
 * Turns a per-item content-type function into a lookup by position in items, so an index past the
 * list's end throws.
 */
package com.renmefen.mobile.ui.messaging

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
