/*
 * Orders notifications by id, highest first: ids 3 and 7 sort as 7, then 3.
 */
package com.renmefen.mobile.data

import com.renmefen.mobile.ui.shell.KrmNotification

import kotlin.comparisons.compareValues

private class NewsIdComparator : Comparator<KrmNotification> {
    override fun compare(a: KrmNotification, b: KrmNotification): Int = compareValues(b.id, a.id)
}
