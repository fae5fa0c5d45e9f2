/*
 * Click callback that records the given time entry as the one being edited in shared state.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

internal class SetEditingEntry(
    private val e: ProjectTimeEntry,
    private val editingEntry: MutableState<ProjectTimeEntry?>
) : () -> Unit {
    override fun invoke() { editingEntry.value = e }
}
