package com.renmefen.mobile.ui.ged

import kotlin.jvm.internal.Lambda

/**
 * Maps an item position to the key computed by [key] for the item at that position.
 */
@Suppress("ktlint:standard:function-naming")
class CompareDocumentItemsKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; the key is recomputed on each call.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
