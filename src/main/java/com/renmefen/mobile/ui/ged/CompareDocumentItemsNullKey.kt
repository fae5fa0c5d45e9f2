/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.renmefen.mobile.ui.ged

import kotlin.jvm.internal.Lambda

@Suppress("ktlint:standard:function-naming")
object CompareDocumentItemsNullKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override operator fun invoke(it: Any?): Void? = null
}
