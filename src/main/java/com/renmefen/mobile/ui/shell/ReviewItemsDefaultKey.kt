/*
 * Key function that returns null for every item, so none gets its own key.
 */
package com.renmefen.mobile.ui.shell

object ReviewItemsDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Nothing? = null
}
