/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.renmefen.mobile.ui.leaves

private class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<LeaveItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
