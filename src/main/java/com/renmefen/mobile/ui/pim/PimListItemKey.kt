/*
 * Maps a lazy-list index to that item's key.
 */
package com.renmefen.mobile.ui.pim

private class PimListItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
