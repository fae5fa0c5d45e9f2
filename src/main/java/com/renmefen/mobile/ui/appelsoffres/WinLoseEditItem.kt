/*
 * Renders the tender's outcome and header-edit buttons, each shown only when its permission flag
 * is true. The buttons never perform the action themselves: they only set MutableState flags
 * (confirmWin, losing, editing) that the caller owns and watches. busyAction is only read here, to
 * show "…" on the win or lose button while that action runs.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.ui.components.KrmPrimaryButton
import com.renmefen.mobile.ui.components.KrmSecondaryButton

/**
 * Action buttons to mark the tender as won (gagné) or lost (perdu) and to
 * edit its header.
 */
@Composable
internal fun WinLoseEditItem(
    canWin: Boolean,
    canLose: Boolean,
    canUpdate: Boolean,
    busyAction: MutableState<String?>,
    confirmWin: MutableState<Boolean>,
    losing: MutableState<Boolean>,
    editing: MutableState<Boolean>,
) {
    // The row of outcome buttons and the edit button stack vertically 8 dp apart, aligned to the
    // start.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // When neither outcome is allowed the whole row is left out, so no empty row takes up
        // spacing.
        if (canWin || canLose) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Win only raises confirmWin, so winning goes through a confirmation step; while
                // busyAction is "win" the button shows "…" and its loading state.
                if (canWin) {
                    KrmPrimaryButton(
                        text = if (busyAction.value == "win") "…" else "Gagné",
                        modifier = Modifier.weight(1f),
                        icon = Icons.Filled.EmojiEvents,
                        loading = busyAction.value == "win",
                        onClick = { confirmWin.value = true },
                    )
                }
                // Both buttons use weight(1f), so together they split the row equally, and a
                // single allowed button fills the row alone.
                if (canLose) {
                    KrmSecondaryButton(
                        text = if (busyAction.value == "lose") "…" else "Perdu",
                        modifier = Modifier.weight(1f),
                        icon = Icons.Filled.ThumbDown,
                        onClick = { losing.value = true },
                    )
                }
            }
        }
        // Editing the header does not depend on the outcome flags, so it can appear with or
        // without the row above.
        if (canUpdate) {
            KrmSecondaryButton(
                text = "Modifier l'en-tête",
                icon = Icons.Filled.Edit,
                onClick = { editing.value = true },
            )
        }
    }
}
