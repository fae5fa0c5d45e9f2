package com.renmefen.mobile.ui.communication

// Type de contenu d'un élément de liste paresseuse : applique `contentType` à l'élément situé à l'indice donné.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
