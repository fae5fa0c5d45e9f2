package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.components.KrmPickerItem

/** Indexe le contentType de l'item correspondant pour LazyColumn. */
internal class ItemContentTypeLookup(
    private val contentType: (KrmPickerItem<Long>) -> Any?,
    private val items: List<KrmPickerItem<Long>>,
) : (Int) -> Any? {
    /**
     * index must be within items. The result can be null, as with DefaultContentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
