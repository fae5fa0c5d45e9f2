/*
 * Models one page of notifications with its counts and paging meta, and merges further pages into
 * one list.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.PageMetaDto
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
data class KrmNotifPage(
    val items: List<KrmNotification>,
    val counts: KrmNotifCounts?,
    val meta: PageMetaDto?,
) {
    val hasMore: Boolean
        get() {
            // Absent meta or page numbers count as 1, which makes hasMore false; page 2 of 3 gives
            // true.
            val page = meta?.currentPage ?: 1
            val last = meta?.lastPage ?: 1
            return page < last
        }

    fun appending(next: KrmNotifPage): KrmNotifPage {
        // Items in next whose id is already listed are dropped, so earlier copies are kept; next's
        // counts and meta replace these unless they are null.
        val known = items.mapTo(HashSet()) { it.id }
        val merged = items + next.items.filterNot { known.contains(it.id) }
        return copy(
            items = merged,
            counts = next.counts ?: counts,
            meta = next.meta ?: meta,
        )
    }
}
