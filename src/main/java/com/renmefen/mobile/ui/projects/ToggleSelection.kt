/*
 * Callback that adds or removes one entry's id in the shared selection.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

internal class ToggleSelection(
    private val e: ProjectTimeEntry,
    private val selected: MutableState<Set<Long>>
) : () -> Unit {
    /**
     * Assigns a new set each time, so with {3, 5}, toggling 5 gives {3} and toggling 7 gives {3,
     * 5, 7}.
     */
    override fun invoke() { selected.value = if (e.id in selected.value) selected.value - e.id else selected.value + e.id }
}
