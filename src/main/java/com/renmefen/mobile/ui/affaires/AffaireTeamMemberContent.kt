/*
 * Renders each affaire team member as a row with a name, a caption line and an optional action
 * menu. The class holds the member data, the permission flag, the repository, a coroutine scope
 * and shared MutableState holders, and its ColumnScope invoke draws the rows into the caller's
 * column. A role change calls repo.updateMember, then reloads the whole list into data, with busy
 * raised for the duration and failures written to error. Removal only stores the member in
 * confirmRemove, so whoever observes that state must do the actual deletion.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu d'une section d'équipe. Colonne des membres avec menu d'actions
 * (changer de rôle / enlever).
 */
internal class AffaireTeamMemberContent(
    private val memberList: List<AMember>,
    private val canWrite: Boolean,
    private val members: AMembers,
    private val roles: List<Pair<String, String>>,
    private val repo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val store: AuthStore,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val data: MutableState<AMembers?>,
    private val loading: MutableState<Boolean>,
    private val confirmRemove: MutableState<AMember?>,
) {
    /**
     * Because this is an extension on ColumnScope, it can only be called inside a column, where
     * the rows stack vertically; an empty memberList draws nothing.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        memberList.forEachIndexed { idx, m ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The weight lets the text take all the width the action button leaves, which
                // keeps the button at the row's right end.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A member with no name is shown as a dash.
                    Text(m.name ?: "—", style = KrmTheme.font(14, FontWeight.SemiBold), color = KrmTheme.Gray.g900)
                    // The caption holds the role text, then the email if it is not blank. Role
                    // text comes from roleLabel, else from the roles entry whose key equals
                    // m.role; when nothing matches, the role part is dropped. The manager always
                    // gets the fixed label, even if roleLabel is set.
                    val bits = buildList {
                        // Le responsable de l'affaire est reconnu par son user_id
                        // comparé au managerId de l'équipe.
                        val isResp = m.userId != null && m.userId == members.managerId
                        (
                            if (isResp) "Responsable de l'affaire"
                            else m.roleLabel ?: roles.find { it.first == m.role }?.second
                        )?.let { add(it) }
                        m.email?.takeIf { it.isNotBlank() }?.let { add(it) }
                    }
                    // With neither a role nor an email, the caption is an empty string.
                    Text(bits.joinToString(" · "), style = KrmTheme.captionFont, color = KrmTheme.Gray.g500)
                }
                // Each action is checked on its own through CanRule, from the member's can data
                // and canWrite. The menu button appears only when at least one action is allowed.
                val canChangeRole = CanRule.resolve(m.can, "change_role", canWrite)
                val canRemove = CanRule.resolve(m.can, "delete", canWrite)
                if (canChangeRole || canRemove) {
                    Box {
                        var menu by remember { mutableStateOf(false) }
                        TextButton(onClick = { menu = true }) {
                            // The swap icon signals that a role change is available; when only
                            // removal is allowed, a generic more icon is shown.
                            if (canChangeRole) {
                                Icon(Icons.Filled.SwapHoriz, null, tint = KrmTheme.Gray.g500, modifier = Modifier.size(20.dp))
                            } else {
                                Icon(Icons.Filled.MoreVert, null, tint = KrmTheme.Gray.g500, modifier = Modifier.size(20.dp))
                            }
                        }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = KrmTheme.cardBackground) {
                            if (canChangeRole) {
                                roles.forEach { (v, l) ->
                                    if (v != m.role) {
                                        DropdownMenuItem(text = { Text(l, style = KrmTheme.font(13, FontWeight.SemiBold)) }, onClick = {
                                            menu = false; busy.value = true
                                            scope.launch {
                                                try {
                                                    // The member's current hourlyRate is sent back as it
                                                    // is, so only the role differs. The list is then
                                                    // reloaded rather than patched locally.
                                                    repo.updateMember(uuid, m.id, v, m.hourlyRate)
                                                    data.value = repo.members(uuid)
                                                } catch (e: Exception) {
                                                    // Exceptions without a message fall back to a
                                                    // generic French text.
                                                    error.value = e.message ?: "Changement de rôle impossible."
                                                } finally { busy.value = false }
                                            }
                                        })
                                    }
                                }
                            }
                            if (canRemove) {
                                // Here the member is only recorded for confirmation; no repository
                                // call happens.
                                DropdownMenuItem(text = { Text("Enlever de l'affaire", color = KrmTheme.danger, style = KrmTheme.font(13, FontWeight.SemiBold)) }, onClick = {
                                    menu = false; confirmRemove.value = m
                                })
                            }
                        }
                    }
                }
            }
            // Dividers go only between rows, so a single member gets none.
            if (idx < memberList.lastIndex) KrmDivider(indent = androidx.compose.ui.unit.Dp(14f))
        }
    }
}
