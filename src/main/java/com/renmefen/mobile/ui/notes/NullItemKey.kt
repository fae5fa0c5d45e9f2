/*
 * Item-to-key function that returns null for every item, visible only within this file.
 */
package com.renmefen.mobile.ui.notes

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
