package com.renmefen.mobile.ui.leaves

// Default content type for list items: none.
private val NullContentType = { _: Any? -> null as Any? }
