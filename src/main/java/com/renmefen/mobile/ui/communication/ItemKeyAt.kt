package com.renmefen.mobile.ui.communication

// Clé d'un élément de liste paresseuse : applique `key` à l'élément situé à l'indice donné.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
