/*
 * Click handler that stores this leave as the one chosen for cancelling.
 */
package com.renmefen.mobile.ui.leaves

import androidx.compose.runtime.MutableState

/** Select a leave to cancel. */
internal class SelectLeaveToCancel(
    private val item: LeaveItem,
    private val toCancel: MutableState<LeaveItem?>,
) : () -> Unit {
    override fun invoke() {
        toCancel.value = item
    }
}
