/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.renmefen.mobile.ui.ged

private class GedFolderPickerContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
