package com.renmefen.mobile.ui.projects

import com.renmefen.mobile.ui.components.KrmPickerItem

/** Indexe la clé de l'item correspondant pour le `key` de LazyColumn. */
internal class ItemKeyLookup(
    private val key: (KrmPickerItem<Long>) -> Any,
    private val items: List<KrmPickerItem<Long>>,
) : (Int) -> Any {
    /**
     * index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
