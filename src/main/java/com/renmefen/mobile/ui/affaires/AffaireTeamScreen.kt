/*
 * Shows an affaire's team and lets the user add, re-role and remove members. AffaireTeamScreen
 * owns the state holders. loadTeam fills data, and every write goes through affaireTeamAct, which
 * launches AffaireTeamAct to run the write and reload. Member rows and the add sheet receive the
 * same holders, so their writes update this screen. The add sheet searches users whenever the
 * query text changes, and a non-null confirmRemove opens the removal dialog.
 */
package com.renmefen.mobile.ui.affaires

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.AuthStore
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.CanRule
import com.renmefen.mobile.ui.components.KrmCard
import com.renmefen.mobile.ui.components.KrmErrorBanner
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.theme.KrmTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Recharge l'équipe de l'affaire. */
internal suspend fun loadTeam(
    repository: AffaireFieldRepository, uuid: String, store: AuthStore, error: MutableState<String?>,
    data: MutableState<AMembers?>, loading: MutableState<Boolean>,
) {
    // On failure data keeps its previous value and error is set; success does not clear an earlier
    // error message.
    loading.value = true
    try {
        data.value = repository.members(uuid)
    } catch (e: Exception) {
        error.value = store.errorText(e)
    }
    loading.value = false
}

/** Lance une écriture sur l'équipe puis recharge (cf. [AffaireTeamAct]). */
internal fun affaireTeamAct(
    repo: AffaireFieldRepository, scope: CoroutineScope, busy: MutableState<Boolean>, store: AuthStore,
    error: MutableState<String?>, banner: MutableState<String?>, uuid: String, data: MutableState<AMembers?>,
    loading: MutableState<Boolean>, done: String, block: suspend (AffaireFieldRepository) -> Unit,
) {
    // Only launches the work in scope and returns at once; the write, reload and flags are handled
    // by AffaireTeamAct.act.
    scope.launch { AffaireTeamAct(block, repo, done, store, busy, error, banner, repo, uuid, data, loading).act() }
}

/** Ajout d'un utilisateur avec le rôle choisi. */
internal fun addMemberBlock(uuid: String, hit: AUserHit, role: MutableState<String>): suspend (AffaireFieldRepository) -> Unit =
    { r -> addAffaireTeamMember(r, uuid, hit, role) }

/** Libellé d'un rôle dans le menu ; le rôle actuel du membre est en gras. */
@Composable
internal fun affaireTeamRoleLabel(label: String, key: String, member: AMember) {
    // The entry whose key equals the member's current role is drawn in bold, so the menu shows the
    // active choice.
    Text(label, style = KrmTheme.font(13, if (key == member.role) FontWeight.Bold else FontWeight.Normal))
}

/** Équipe de l'affaire : membres, rôles, ajout et retrait. */
@Composable
fun AffaireTeamScreen(nav: NavController, uuid: String) {
    val store = LocalAuthStore.current
    // Without a session nothing is composed and no load is started.
    val session = store.session ?: return
    val repo = remember(session) { AffaireFieldRepository(session) }
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<AMembers?>(null) }
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    val confirmRemove = remember { mutableStateOf<AMember?>(null) }
    val adding = remember { mutableStateOf(false) }
    val members = data.value
    // Roles become key-to-label pairs, using the key when the label is null; before the first load
    // the list is empty.
    val roles = members?.roles.orEmpty().map { it.key to (it.label ?: it.key) }
    val canWrite = store.can("affaires.update") || store.can("affaires.manage")
    // Before the first load members is null, so the result depends only on CanRule.resolve and
    // canWrite.
    val canAdd = CanRule.resolve(members?.can, "add", canWrite)

    // Loads on first composition and again only if uuid changes.
    LaunchedEffect(uuid) { loadTeam(repo, uuid, store, error, data, loading) }

    KrmScaffold(title = "Équipe de l'affaire", onBack = { nav.popBackStack() }, actions = {
        if (canAdd) IconButton(onClick = { adding.value = true }) { Icon(Icons.Filled.PersonAdd, contentDescription = "Ajouter un membre") }
    }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(KrmTheme.spacing),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Error and success messages sit above the list, so they stay visible next to the
            // empty state or the members.
            error.value?.let { item { KrmErrorBanner(it) } }
            banner.value?.let { item { Text(it, style = KrmTheme.captionFont, color = KrmTheme.successText) } }
            when {
                // If the first load failed, members stays null and loading is false, so only the
                // error banner is shown.
                members == null -> if (loading.value) item { KrmLoading() }
                // A null and an empty items list are treated the same.
                members.items.isNullOrEmpty() -> item { Text("Aucun membre affecté.", style = KrmTheme.captionFont, color = KrmTheme.Gray.textMuted) }
                else -> item {
                    KrmCard(padding = 0.dp) {
                        // The content receives the same data, loading and busy holders, so role
                        // changes and removals it starts refresh this screen.
                        with(AffaireTeamMemberContent(members.items, canWrite, members, roles, repo, scope, uuid, store,
                            busy, error, banner, data, loading, confirmRemove)) { invoke() }
                    }
                }
            }
        }
    }

    if (adding.value) {
        // Holders live inside the if, so each opening resets the search. The role starts at the
        // first role key, or "" when the affaire offers no roles.
        val role = remember { mutableStateOf(roles.firstOrNull()?.first ?: "") }
        val q = remember { mutableStateOf("") }
        val searchError = remember { mutableStateOf<String?>(null) }
        val searching = remember { mutableStateOf(false) }
        val hits = remember { mutableStateOf<List<AUserHit>>(emptyList()) }
        // Keyed on the query text: each keystroke cancels the running search coroutine and starts
        // a new one, so only the latest query can fill hits.
        LaunchedEffect(q.value) { searchAffaireTeamUsers(repo, store, q, hits, searching, searchError) }
        KrmModalBottomSheet(onDismissRequest = { adding.value = false }) {
            // adding is passed in so the sheet can close itself after choosing a member.
            with(AffaireTeamSheetContent(roles, role, q, searchError, searching, data, hits, repo, scope, uuid, store,
                adding, busy, error, banner, loading)) { Content() }
        }
    }
    // m is captured before the holder is cleared; a null name shows "Ce membre" and removal uses
    // m.id.
    confirmRemove.value?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmRemove.value = null },
            title = { Text("Enlever de l'affaire") },
            text = { Text("${m.name ?: "Ce membre"} ne fera plus partie de l'équipe.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove.value = null
                    affaireTeamAct(repo, scope, busy, store, error, banner, uuid, data, loading, "Membre retiré.") { it.removeMember(uuid, m.id) }
                }) { Text("Enlever", color = KrmTheme.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove.value = null }) { Text("Annuler") } },
        )
    }
}
