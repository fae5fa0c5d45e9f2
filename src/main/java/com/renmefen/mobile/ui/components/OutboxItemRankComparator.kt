/*
 * Ranks outbox items by status so items needing attention sort first.
 */
package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.OutboxItem

/** Orders conflicts (0) first, then failed items (1), then the rest (2). */
internal class OutboxItemRankComparator : Comparator<OutboxItem> {
    override fun compare(a: OutboxItem, b: OutboxItem): Int {
        // Conflict is checked first, so an item that is both conflicting and failed gets rank 0.
        val ra = when {
            a.isConflict -> 0
            a.isFailed -> 1
            else -> 2
        }
        val rb = when {
            b.isConflict -> 0
            b.isFailed -> 1
            else -> 2
        }
        // Same-rank items return 0; for example, two failed items tie.
        return compareValues(ra, rb)
    }
}
