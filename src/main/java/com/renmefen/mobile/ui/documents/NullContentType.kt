package com.renmefen.mobile.ui.documents

// Default content type for list items: none.
internal val NullContentType: (Any?) -> Any? =
    { null }
