/*
 * A content-type lambda that returns null for every item.
 */
package com.renmefen.mobile.ui.projects

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
