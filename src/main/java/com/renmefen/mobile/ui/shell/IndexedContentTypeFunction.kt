package com.renmefen.mobile.ui.shell

/**
 * Type de contenu de l'élément situé à l'index donné.
 */
class IndexedContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
