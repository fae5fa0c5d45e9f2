/*
 * Builds the dropdown entries for one team member's action menu: one item per role when updating
 * is allowed, plus a removal item when removal is allowed. Role items close the menu and pass a
 * role-update request, with the shared screen states, to appelOffreTeamScreenAct. The removal item
 * only closes the menu and stores the member in confirmRemoveState, so the actual removal is left
 * to whatever reads that state.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.appelOffreTeamScreenMenu(canUpdate: Boolean, roles: List<Pair<String, String>>, canRemove: Boolean, member: AMember, repo: AppelOffreRepository, scope: CoroutineScope, detailState: MutableState<AoDetail?>, uuid: String, dataState: MutableState<AMembers?>, store: AuthStore, menuForState: MutableState<Long?>, busyState: MutableState<Boolean>, errorState: MutableState<String?>, bannerState: MutableState<String?>, missingState: MutableState<Boolean>, loadingState: MutableState<Boolean>, confirmRemoveState: MutableState<AMember?>) {
    if (canUpdate) {
        // Each pair is a role key and its display label; the key is compared with member.role and
        // sent in the update.
        roles.forEach { (k, label) ->
            val onClick = remember(k, member, repo, scope, detailState, uuid, dataState, store) {
                {
                    // Clearing menuForState closes the menu even when the current role is clicked
                    // and nothing is submitted.
                    menuForState.value = null
                    // Only submit when the chosen role differs from the current one
                    if (k != member.role) appelOffreTeamScreenAct(repo, scope, busyState, store, errorState, bannerState, uuid, detailState, dataState, missingState, loadingState, "Rôle mis à jour.", AppelOffreTeamScreenRoleUpdate(uuid, member, k))
                }
            }
            DropdownMenuItem(text = {
                AppelOffreTeamScreenMenuLabel(label, k, member)
            }, onClick = onClick)
        }
    }
    if (canRemove) {
        // Removal is deferred: the menu closes and the member is parked in confirmRemoveState for
        // a confirmation step.
        val onClick = remember(member) { { menuForState.value = null; confirmRemoveState.value = member } }
        DropdownMenuItem(text = { RemoveMemberMenuLabel() }, onClick = onClick)
    }
}
