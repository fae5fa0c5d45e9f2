package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState

/** Start attaching: set the target leave and open the attachment source. */
internal class StartAttaching(
    private val l: LeaveItem,
    private val attachTarget: MutableState<LeaveItem?>,
    private val attachSource: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The target is set before the source opens, so the leave is known when the source shows.
        attachTarget.value = l
        attachSource.value = true
    }
}
