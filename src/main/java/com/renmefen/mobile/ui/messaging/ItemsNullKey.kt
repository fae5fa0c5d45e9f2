/*
 * A key function that returns null for every item.
 */
package com.renmefen.mobile.ui.messaging

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
