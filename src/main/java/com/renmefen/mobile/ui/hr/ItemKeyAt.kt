/*
 * Maps a list index to the nullable key computed for that list element.
 */
package com.renmefen.mobile.ui.hr

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = key(items[index])
}
