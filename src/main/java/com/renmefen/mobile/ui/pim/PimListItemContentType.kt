/*
 * Maps a lazy-list index to the content type of that item.
 */
package com.renmefen.mobile.ui.pim

private class PimListItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
