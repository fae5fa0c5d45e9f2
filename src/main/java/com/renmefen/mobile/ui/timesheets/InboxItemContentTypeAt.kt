/*
 * Maps a list index to the content type of that item.
 */
package com.renmefen.mobile.ui.timesheets

class InboxItemContentTypeAt(private val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = contentType(items[it])
}
