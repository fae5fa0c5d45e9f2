package com.renmefen.mobile.ui.shell

/**
 * contentType null pour tous les éléments.
 */
object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
