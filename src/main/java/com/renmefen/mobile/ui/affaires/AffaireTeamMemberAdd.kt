/*
 * Adds the picked hit's id to the given affaire, using the role currently held in state.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.runtime.MutableState

internal suspend fun addAffaireTeamMember(
    repo: AffaireFieldRepository,
    uuid: String,
    hit: AUserHit,
    role: MutableState<String>,
) {
    repo.addMember(uuid, hit.id, role.value)
}
