/*
 * Turns a per-element content-type lambda into an index-based lookup over items.
 */
package com.renmefen.mobile.ui.documents

internal fun <T> ItemsDefaultContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
