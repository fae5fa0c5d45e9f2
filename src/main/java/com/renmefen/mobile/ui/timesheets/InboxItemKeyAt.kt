/*
 * Maps a list index to the key computed from that item.
 */
package com.renmefen.mobile.ui.timesheets

class InboxItemKeyAt(private val key: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(it: Int): Any? = key(items[it])
}
