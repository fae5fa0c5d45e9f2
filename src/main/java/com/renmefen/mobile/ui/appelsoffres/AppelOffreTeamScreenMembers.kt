/*
 * Draws every team member as a row inside one card with zero padding, in list order. Each row gets
 * its index and the list size, for example indices 0, 1 and 2 with a total of 3. Each row also
 * gets all the shared state holders, so row actions on update, remove or the open menu write to
 * the same state as the surrounding screen.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers
import com.renmefen.mobile.ui.components.KrmCard

import kotlinx.coroutines.CoroutineScope

@Composable
fun AppelOffreTeamScreenMembers(
    members: List<AMember>,
    canUpdate: Boolean,
    canRemove: Boolean,
    roles: List<Pair<String, String>>,
    menuFor: MutableState<Long?>,
    busy: MutableState<Boolean>,
    repo: AppelOffreRepository,
    scope: CoroutineScope,
    detail: MutableState<AoDetail?>,
    uuid: String,
    data: MutableState<AMembers?>,
    store: AuthStore,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    missing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    confirmRemove: MutableState<AMember?>,
) {
    KrmCard(padding = 0.dp) {
        // An empty list would draw an empty card, but the box calls this only when there is at
        // least one member.
        members.forEachIndexed { i, member ->
            AppelOffreTeamScreenMemberRow(
                index = i,
                member = member,
                total = members.size,
                canUpdate = canUpdate,
                canRemove = canRemove,
                roles = roles,
                menuFor = menuFor,
                busy = busy,
                repo = repo,
                scope = scope,
                detail = detail,
                uuid = uuid,
                data = data,
                store = store,
                error = error,
                banner = banner,
                missing = missing,
                loading = loading,
                confirmRemove = confirmRemove,
            )
        }
    }
}
