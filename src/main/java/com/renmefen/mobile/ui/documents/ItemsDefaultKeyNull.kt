package com.renmefen.mobile.ui.documents

// Default content type for list items: none.
internal val ItemsDefaultKeyNull: (Any?) -> Any? =
    { null }
