/*
 * Click callback that records the given time entry as the one being rejected in shared state.
 */
package com.renmefen.mobile.ui.projects

import androidx.compose.runtime.MutableState

internal class SetRejecting(
    private val e: ProjectTimeEntry,
    private val rejecting: MutableState<ProjectTimeEntry?>
) : () -> Unit {
    override fun invoke() { rejecting.value = e }
}
