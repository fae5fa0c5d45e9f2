/*
 * A single function object that returns null for any argument of any type.
 */
package com.renmefen.mobile.ui.hr

object NullContentType : ((Any?) -> Nothing?) {
    override fun invoke(it: Any?): Nothing? = null
}
