/*
 * Turns a per-element key lambda into an index-based lookup over items.
 */
package com.renmefen.mobile.ui.documents

internal fun <T> ItemsDefaultKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
