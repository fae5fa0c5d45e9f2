/*
 * Holds four optional preference lists, where null means "nothing to report". A snapshot is
 * compared field by field against a base snapshot so that only the changed lists are kept.
 */
package com.renmefen.mobile.ui.shell

import com.renmefen.mobile.data.HomeCardEntry
import com.renmefen.mobile.data.ShortcutRef

internal data class PrefsSnapshot(
    val tabs: List<String>?,
    val cards: List<HomeCardEntry>?,
    val messageCategories: List<String>?,
    val shortcuts: List<ShortcutRef>?,
) {
    /**
     * True when no field is set, for example after changedSince against a base whose four lists
     * are all equal.
     */
    fun isEmpty(): Boolean = tabs == null && cards == null && messageCategories == null && shortcuts == null

    /** Seuls les champs qui diffèrent de [base] (tous sans référence) ; les autres restent null. */
    fun changedSince(base: PrefsSnapshot?): PrefsSnapshot = PrefsSnapshot(
        tabs.takeIf { it != base?.tabs },
        cards.takeIf { it != base?.cards },
        messageCategories.takeIf { it != base?.messageCategories },
        shortcuts.takeIf { it != base?.shortcuts },
    )
}
