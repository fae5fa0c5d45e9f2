/*
 * Shows each user in the shared hits state as a row that can be tapped to add that user to the
 * team. Rows whose id is in already are marked and have no click handler. Tapping any other row
 * closes the adding state and passes the shared busy, error, banner, data and loading states to
 * affaireTeamAct. That call gets an action from addMemberBlock, built from the tapped hit and the
 * role state.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

/**
 * Every state field is a MutableState owned by the caller, so writes made here or in
 * affaireTeamAct are seen by the caller's other composables.
 */
internal class AffaireTeamMemberRow(
    private val hits: MutableState<List<AUserHit>>,
    private val already: Set<Long>,
    private val repo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val store: AuthStore,
    private val adding: MutableState<Boolean>,
    private val role: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val data: MutableState<AMembers?>,
    private val loading: MutableState<Boolean>
) {

    /**
     * Declared on ColumnScope so the rows and dividers go straight into the caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Reading hits.value here makes this composable recompose when the hit list is replaced.
        val list = hits.value
        list.forEachIndexed { i, hit ->
            val isMember = hit.id in already
            // Picks the first non-null label: name null and text "Dupont" shows "Dupont"; both
            // null shows "Utilisateur".
            val name = hit.name ?: hit.text ?: "Utilisateur"
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(
                        if (!isMember) Modifier.clickable(
                            onClick = remember(repo, scope, uuid, store, hit) {
                                {
                                    // Cleared before the action is started, so adding becomes
                                    // false whatever the add call returns.
                                    adding.value = false
                                    // addMemberBlock is called only on tap, with the role state
                                    // object, so it uses whatever role is selected at that moment
                                    // rather than the value when the lambda was remembered.
                                    affaireTeamAct(
                                        repo,
                                        scope,
                                        busy,
                                        store,
                                        error,
                                        banner,
                                        uuid,
                                        data,
                                        loading,
                                        "Membre ajouté.",
                                        addMemberBlock(uuid, hit, role)
                                    )
                                }
                            }
                        ) else Modifier
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Weight 1f gives the name and email all the spare width, which pushes the member
                // marker to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        name,
                        style = KrmTheme.font(14, FontWeight.Medium),
                        color = KrmTheme.Gray.g900
                    )
                    // An email line appears only when the hit has one.
                    hit.email?.let {
                        Text(
                            it,
                            style = KrmTheme.captionFont,
                            color = KrmTheme.Gray.g500
                        )
                    }
                }
                // Only member rows show this marker, and they also have no click handler.
                if (isMember) Text(
                    "déjà membre",
                    style = KrmTheme.font(11),
                    color = KrmTheme.Gray.textMuted
                )
            }
            // The divider check reads the current hits, not the list captured above.
            if (i < hits.value.lastIndex) {
                // With three hits, dividers follow indexes 0 and 1, so none appears after the last
                // row.
                KrmDivider(indent = 12.dp)
            }
        }
    }
}
