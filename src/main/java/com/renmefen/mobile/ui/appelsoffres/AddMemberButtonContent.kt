/*
 * Renders the team screen's add-member confirmation as a composable text button wired to state
 * owned by the caller. Each field is a state holder or identifier passed through unchanged to
 * appelOffreTeamScreenAct, which receives the shared busy, error, banner, missing and loading
 * holders along with the detail and members holders.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMembers
import kotlinx.coroutines.CoroutineScope

/**
 * Confirmation button of [AppelOffreTeamScreen]: clears the pending user selection
 * and adds that user to the team with the currently selected role.
 */
internal class AddMemberButtonContent(
    private val repo: AppelOffreRepository,
    private val scope: CoroutineScope,
    private val detail: MutableState<AoDetail?>,
    private val uuid: String,
    private val data: MutableState<AMembers?>,
    private val store: AuthStore,
    private val userId: Long,
    private val role: MutableState<String>,
    private val pendingUser: MutableState<Pair<Long, String>?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val missing: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        TextButton({
            // Cleared before the action is invoked, whether or not adding the member later
            // succeeds.
            pendingUser.value = null
            // The last argument defers the addMember call, and role.value is read only when that
            // lambda runs, not when the button is built, so the role selected at that moment is
            // used.
            appelOffreTeamScreenAct(
                repo,
                scope,
                busy,
                store,
                error,
                banner,
                uuid,
                detail,
                data,
                missing,
                loading,
                "Membre ajouté.",
                { addMember(uuid, userId, role.value) },
            )
        }, content = { Text("Ajouter") })
    }
}
