package com.renmefen.mobile.ui.shell

/**
 * Clé de l'élément situé à l'index donné.
 */
class IndexedKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
