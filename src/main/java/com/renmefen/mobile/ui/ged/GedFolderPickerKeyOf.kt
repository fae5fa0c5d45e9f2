/*
 * Maps an index to the key of the matching item.
 */
package com.renmefen.mobile.ui.ged

private class GedFolderPickerKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
