/*
 * Key function returning null for every item, whatever its value.
 */
package com.renmefen.mobile.ui.timesheets

object InboxItemsNoKey : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
