/*
 * Turns a per-item content-type lambda into an index lookup over the given items list.
 */
package com.renmefen.mobile.ui.notes

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
