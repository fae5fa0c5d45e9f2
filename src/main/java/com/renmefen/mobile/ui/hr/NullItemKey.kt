/*
 * A key function that returns null for every item it is given.
 */
package com.renmefen.mobile.ui.hr

object NullItemKey : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? = null
}
