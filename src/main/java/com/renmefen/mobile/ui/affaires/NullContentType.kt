package com.renmefen.mobile.ui.affaires

/** Default content type for list items: none. */
object NullContentType : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
