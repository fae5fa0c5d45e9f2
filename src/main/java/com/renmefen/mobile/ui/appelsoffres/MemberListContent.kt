/*
 * Renders one row per team member, each with a person icon, the member's name and a subtitle, plus
 * an overflow button and dropdown menu when updating or removing is allowed. All rows share
 * menuFor, which holds the id of the member whose menu is open, so tapping a button sets it and
 * dismissing clears it. The menu items come from appelOffreTeamScreenMenu, which receives the
 * repository, the coroutine scope and the shared state holders.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.projects.ProjLine
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Card content listing the team members, one row per member, with an actions menu
 * when the user may update or remove members.
 */
@Composable
internal fun ColumnScope.MemberListContent(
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
    confirmRemove: MutableState<AMember?>
) {
    members.forEachIndexed { index, member ->
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text fill the remaining width, which keeps the menu button at
            // the row's right edge.
            Box(Modifier.weight(1f)) {
                // Subtitle: role label (or the label matching the role code), then the e-mail if any
                val roleLabel = member.roleLabel
                    ?: roles.firstOrNull { it.first == member.role }?.second
                // A blank e-mail counts as absent, so it adds no empty segment to the subtitle.
                val email = member.email?.takeIf { !it.isBlank() }
                val subtitle = listOfNotNull(roleLabel, email)
                    .joinToString(" \u00b7 ")
                    .takeIf { !it.isBlank() }
                // A member without a name is shown with a dash placeholder.
                ProjLine(Icons.Filled.Person, member.name ?: "\u2014", subtitle)
            }
            if (canUpdate || canRemove) {
                Box {
                    // The button is disabled while busy is set, so no menu can be opened during a
                    // pending action.
                    TextButton(
                        onClick = { menuFor.value = member.id },
                        enabled = !busy.value
                    ) {
                        Icon(Icons.Filled.MoreVert, contentDescription = null)
                    }
                    // The menu is expanded only in the row whose member id equals menuFor.
                    DropdownMenu(
                        expanded = menuFor.value == member.id,
                        onDismissRequest = { menuFor.value = null },
                        containerColor = KrmTheme.cardBackground
                    ) {
                        appelOffreTeamScreenMenu(
                            canUpdate,
                            roles,
                            canRemove,
                            member,
                            repo,
                            scope,
                            detail,
                            uuid,
                            data,
                            store,
                            menuFor,
                            busy,
                            error,
                            banner,
                            missing,
                            loading,
                            confirmRemove
                        )
                    }
                }
            }
        }
        // Dividers go only between rows, so an empty or single-member list draws none.
        if (index < members.lastIndex) {
            KrmDivider(indent = 46.dp)
        }
    }
}
