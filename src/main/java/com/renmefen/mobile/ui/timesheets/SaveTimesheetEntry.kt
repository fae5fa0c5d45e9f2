package com.renmefen.mobile.ui.timesheets

/**
 * Persists one row: creates the entry when [existingId] is null, otherwise
 * updates the server entry with that id.
 */
internal class SaveTimesheetEntry(private val existingId: Long?, private val repository: TimesheetRepository?, private val input: TsEntryInput) : suspend () -> TsWeek? {
    override suspend fun invoke(): TsWeek? {
        return when (existingId) {
            // A null repository throws NullPointerException here. Otherwise this returns whatever
            // week the create or update call returns.
            null -> repository!!.createEntry(input)
            else -> repository!!.updateEntry(existingId, input)
        }
    }
}
