/*
 * Maps a list index to the key computed for that employee item.
 */
package com.renmefen.mobile.ui.hr

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<EmployeeItem>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
