/*
 * Draws the add-member sheet inside a column: a row of role chips, a search bar, any search error,
 * a progress bar while searching, and a card of hits. Each control reads and writes shared
 * MutableState held by the caller. This composable only edits role and q and shows what it is
 * given. It builds a set of the team's current user ids and hands it, with the hits and the shared
 * state, to AffaireTeamMemberRow, which renders the results.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmChip
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmSearchBar
import com.renmefen.mobile.ui.theme.krmPrimary

import kotlinx.coroutines.CoroutineScope

// Contenu de la sheet d'ajout de membre (rôle + recherche + résultats).
internal class AffaireTeamSheetContent(
    private val roles: List<Pair<String, String>>,
    private val role: MutableState<String>,
    private val q: MutableState<String>,
    private val searchError: MutableState<String?>,
    private val searching: MutableState<Boolean>,
    private val data: MutableState<AMembers?>,
    private val hits: MutableState<List<AUserHit>>,
    private val repo: AffaireFieldRepository,
    private val scope: CoroutineScope,
    private val uuid: String,
    private val store: AuthStore,
    private val adding: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val banner: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension, so it must be called inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // The row scrolls horizontally, so a long role list never wraps.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair is (key, label). A chip shows as selected when its key equals role.value,
            // and tapping it stores that key.
            roles.forEach { (r, label) -> KrmChip(label, selected = role.value == r, onClick = { role.value = r }) }
        }
        // Typing only writes q.value. This method does not check the two-letter minimum.
        KrmSearchBar(q.value, { q.value = it }, placeholder = "Rechercher un utilisateur (2 lettres min.)…")
        searchError.value?.let { KrmErrorBanner(it) }
        // The bar is shown only while searching.value is true.
        if (searching.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = krmPrimary)
        }
        // Utilisateurs déjà membres de l'équipe.
        val already = (data.value?.items ?: emptyList()).mapNotNull { it.userId }.toSet()
        // The result card is left out entirely when hits is empty. The already set is empty when
        // data is null, and members without a userId are dropped from it.
        if (hits.value.isNotEmpty()) {
            KrmCard(padding = 0.dp) {
                // The row receives the same busy, error, banner, data and loading objects, so its
                // changes show up in this sheet.
                with(AffaireTeamMemberRow(
                    hits, already, repo, scope, uuid, store, adding,
                    role, busy, error, banner, data, loading,
                )) { Content() }
            }
        }
    }
}
