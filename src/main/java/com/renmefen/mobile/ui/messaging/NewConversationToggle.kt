/*
 * A no-argument callback that calls newConversationSheetToggle with the captured user, selection
 * list and mode each time it is invoked.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.renmefen.mobile.ui.ged.GedUser

internal class NewConversationToggle(
    private val user: GedUser,
    private val selected: SnapshotStateList<Long>,
    private val mode: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        newConversationSheetToggle(selected, mode, user)
    }
}
