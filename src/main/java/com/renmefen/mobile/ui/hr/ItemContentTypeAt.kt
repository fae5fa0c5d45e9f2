/*
 * Wraps a content-type function as a lookup by index over any list, passing nullable items through
 * unchanged.
 */
package com.renmefen.mobile.ui.hr

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
