/*
 * Shows the team of a call for tenders as a scrollable list built from shared state holders. A
 * missing team ends the list at once with an empty state. Otherwise any error, success banner and
 * busy spinner come first. The list then stops, with at most a spinner, until team data exists.
 * After that it shows the manager line and either the empty-team block or the member card. The
 * holders are passed on to the member card so that row actions change the same state this list
 * reads.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmErrorState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.theme.KrmTheme

import kotlinx.coroutines.CoroutineScope

@Composable
fun AppelOffreTeamScreenBox(
    data: MutableState<AMembers?>,
    detail: MutableState<AoDetail?>,
    canAdd: Boolean,
    roles: List<Pair<String, String>>,
    canUpdate: Boolean,
    canRemove: Boolean,
    repo: AppelOffreRepository,
    scope: CoroutineScope,
    uuid: String,
    store: AuthStore,
    missing: MutableState<Boolean>,
    error: MutableState<String?>,
    banner: MutableState<String?>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    menuFor: MutableState<Long?>,
    confirmRemove: MutableState<AMember?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(KrmTheme.spacing),
        verticalArrangement = Arrangement.spacedBy(KrmTheme.spacing),
    ) {
        // This check runs before anything else and ends with return@LazyColumn, so a missing team
        // hides even a pending error or banner.
        if (missing.value) {
            item { KrmEmptyState("Équipe projet", "Aucune équipe rattachée à cet appel d'offre.") }
            return@LazyColumn
        }
        error.value?.let { msg ->
            item { KrmErrorState(msg) }
        }
        banner.value?.let { msg ->
            item {
                Text(
                    msg,
                    color = KrmTheme.success,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // The busy spinner is added alongside the existing content, not in place of it.
        if (busy.value) {
            item { KrmLoading() }
        }
        val team = data.value
        // With no team yet, a spinner shows only while loading is true. When loading is false
        // nothing more is added, which leaves only any error or banner above.
        if (team == null) {
            if (loading.value) {
                item { KrmLoading() }
            }
            return@LazyColumn
        }
        (detail.value?.manager?.name ?: detail.value?.managerName)?.let { mgr ->
            item { AppelOffreTeamScreenManager(name = mgr) }
        }
        // A null items list counts as empty, so exactly one of the two branches below adds an
        // item.
        val members = team.items.orEmpty()
        if (members.isEmpty()) {
            item { AppelOffreTeamScreenEmpty(canAdd = canAdd) }
        }
        if (members.isNotEmpty()) {
            item {
                // All members go into one lazy item, so the card is composed as a single block and
                // not row by row.
                AppelOffreTeamScreenMembers(
                    members = members,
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
}
