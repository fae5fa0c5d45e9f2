/*
 * Content-type function that ignores its item and always returns null.
 */
package com.renmefen.mobile.ui.communication

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
