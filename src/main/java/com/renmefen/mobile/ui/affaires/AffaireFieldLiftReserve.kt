/*
 * Asks the repository to mark one reserve of a reception as lifted.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

internal suspend fun liftReserveAction(
    repository: AffaireFieldRepository,
    uuid: String,
    rec: Reception,
    res: Reserve,
    noteState: MutableState<String>,
) {
    // The note is trimmed, and a blank note is sent as null.
    repository.liftReserve(
        uuid,
        rec.id,
        res.id,
        true,
        noteState.value.trim().ifBlank { null },
    )
}
