/*
 * Chains a base comparator with createdAt ordering.
 */
package com.renmefen.mobile.ui.components

import com.renmefen.mobile.data.OutboxItem

/** Secondary sort by [OutboxItem.createdAt] ascending. */
internal class ThenByCreatedAtComparator(
    private val base: Comparator<OutboxItem>,
) : Comparator<OutboxItem> {
    override fun compare(a: OutboxItem, b: OutboxItem): Int {
        val primary = base.compare(a, b)
        // Only ties fall through, so two same-rank items then sort oldest first.
        if (primary != 0) return primary
        return compareValues(a.createdAt, b.createdAt)
    }
}
