/*
 * Renders the team link card. The subtitle joins the manager's name, when known, and a member
 * count with " · ", and a tap navigates to the appels_offres/{uuid}/team route.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

/** Équipe : responsable et nombre de membres, ouvre la page dédiée. */
internal class TeamLinkItem(
    private val detail: AoDetail,
    private val primary: Color,
    private val nav: NavController,
    private val uuid: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A null member list counts as empty and produces "aucun membre".
        val members = detail.members.orEmpty()
        run {
            // Keyed on nav and uuid only, because the detail does not affect the destination.
            val onClick = remember(nav, uuid) {
                { nav.navigate("appels_offres/$uuid/team"); Unit }
            }
            AoLinkCard(
                icon = Icons.Filled.Groups,
                color = primary,
                title = "Équipe",
                subtitle = listOfNotNull(
                    (detail.manager?.name ?: detail.managerName)?.let { "Responsable : $it" },
                    if (members.isEmpty()) "aucun membre" else "${members.size} membre(s)",
                ).joinToString(" · "),
                onClick = onClick,
            )
        }
    }

}
