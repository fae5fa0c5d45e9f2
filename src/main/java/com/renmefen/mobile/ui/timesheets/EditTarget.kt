package com.renmefen.mobile.ui.timesheets

/** What is being edited: an existing entry, or a new one for a given date. */
sealed class EditTarget {
    /**
     * Wraps the entry being edited, so its current values are available.
     */
    data class Existing(val entry: TsEntry) : EditTarget()
    data class New(val date: String) : EditTarget()
}
