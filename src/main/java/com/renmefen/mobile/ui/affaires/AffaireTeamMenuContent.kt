/*
 * Builds the items of a team member's dropdown menu: one item per role pair when canRole is true,
 * plus a removal item when canRemove is true. Every click first closes the menu by writing false
 * to the shared menu state. A role click passes the update to affaireTeamAct with the shared busy,
 * error, banner, data and loading states.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renmefen.mobile.data.AuthStore
import kotlinx.coroutines.CoroutineScope

class AffaireTeamMenuContent(
    private val canRole: Boolean,
    private val roles: List<Pair<String, String>>,
    private val canRemove: Boolean,
    private val member: AMember,
    private val repo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val store: AuthStore,
    private val menu: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val data: MutableState<AMembers?>,
    private val loading: MutableState<Boolean>,
    private val confirmRemove: MutableState<AMember?>
) {
    @Composable
    fun invoke(dropdownMenuScope: ColumnScope) {
        if (this.canRole) {
            val roleIterator = this.roles.iterator()
            while (roleIterator.hasNext()) {
                // Each pair is a role key and its label; the key is compared with member.role and
                // sent to updateMember.
                val (k, label) = roleIterator.next()
                // The click handler is remembered per role key and member; the member's hourly
                // rate is resent unchanged, so only the role changes.
                val onClick = remember(k, this.member, this.repo, this.scope, this.uuid, this.store) {
                    {
                        this.menu.value = false
                        // Only send an update when the chosen role differs from the current one
                        if (k != this.member.role) {
                            affaireTeamAct(
                                this.repo, this.scope, this.busy, this.store, this.error, this.banner,
                                this.uuid, this.data, this.loading, "Rôle mis à jour."
                            ) { repository -> repository.updateMember(this.uuid, this.member.id, k, this.member.hourlyRate) }
                        }
                    }
                }
                DropdownMenuItem(
                    text = { affaireTeamRoleLabel(label, k, this.member) }, onClick = onClick
                )
            }
        }
        if (this.canRemove) {
            val onRemoveClick = remember(this.member) {
                {
                    this.menu.value = false
                    // Nothing is removed here; the member is only stored in confirmRemove for
                    // whatever reads that state.
                    this.confirmRemove.value = this.member
                }
            }
            DropdownMenuItem(
                text = { Text("Retirer") },
                onClick = onRemoveClick
            )
        }
    }
}
