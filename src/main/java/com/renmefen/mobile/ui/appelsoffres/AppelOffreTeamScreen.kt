/*
 * Shows the team of one appel d'offres and lets the user add members, change a member's role and
 * remove members. A single load() fetches the detail, then the roster; the detail supplies the
 * header data and the `can` flags, and the roster supplies the team list and the server's role
 * choices. Every write goes through act(), which runs the repository call, reloads both objects
 * and then shows a confirmation or an error message. A shared `working` flag blocks a second write
 * and disables the action buttons while one is running. Three state fields (`pendingUser`,
 * `menuFor`, `confirmRemove`) each open a dialog or menu when set, and clearing the field closes
 * it.
 */
package com.renmefen.mobile.ui.appelsoffres

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.affaires.AMember
import com.renmefen.mobile.ui.affaires.AMembers
import com.renmefen.mobile.ui.affaires.AffaireFieldRepository
import com.renmefen.mobile.ui.components.KrmDisplay
import com.renmefen.mobile.ui.components.KrmEmptyState
import com.renmefen.mobile.ui.components.KrmLoading
import com.renmefen.mobile.ui.components.KrmPickerItem
import com.renmefen.mobile.ui.components.KrmScaffold
import com.renmefen.mobile.ui.projects.ProjSearchSheet
import com.renmefen.mobile.ui.projects.isProjRouteMissing
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.KrmTheme.Gray
import com.renmefen.mobile.ui.theme.KrmTheme.Orange
import kotlinx.coroutines.launch

/**
 * Built-in (key, label) role pairs. They are used whenever the roster carries no roles or an empty
 * role list.
 */
private fun aoFallbackRoles(): List<Pair<String, String>> = KrmDisplay.memberRoleOptions()

/**
 * Team of an appel d'offres: the chef de projet and the équipe members, with add, role change
 * and removal gated by the `can` flags of the [AoDetail]. Servers without the members route
 * show a route-missing notice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppelOffreTeamScreen(nav: NavController, uuid: String) {
    // Both repositories are rebuilt when the session changes. They are null without a session, and
    // then load() and act() return at once, so `loading` stays true.
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    val repo = remember(store.session) { store.session?.let { AppelOffreRepository(it) } }
    val userRepo = remember(store.session) { store.session?.let { AffaireFieldRepository(it) } }

    // Keyed on uuid, so opening another appel d'offres starts with an empty detail and roster. The
    // flags below are not keyed on uuid and keep their values.
    var detail by remember(uuid) { mutableStateOf<AoDetail?>(null) }
    var data by remember(uuid) { mutableStateOf<AMembers?>(null) }
    // Set to false at the end of the first load() whether it succeeds or fails. After that,
    // refreshes show the old content instead of a spinner.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // True while an act() coroutine runs. It disables the add button and the row menus.
    var working by remember { mutableStateOf(false) }
    // Set when the server has no route for this feature. It replaces the content with a notice and
    // hides the add button.
    var notFound by remember { mutableStateOf(false) }
    // Whether the «Ajouter un membre» search sheet is open.
    var showAdd by remember { mutableStateOf(false) }
    // Picked user (id + name) waiting for a role in the add dialog.
    var pendingUser by remember { mutableStateOf<Pair<Long, String>?>(null) }
    // Row index (as Long) of the team member whose action menu is open, or null when no menu is
    // open. Only one menu can be open at a time.
    var menuFor by remember { mutableStateOf<Long?>(null) }
    // Member waiting for removal confirmation. When it is non-null, the confirm dialog is shown.
    var confirmRemove by remember { mutableStateOf<AMember?>(null) }

    // Clears the error and fetches the detail, then the members, one after the other. If show()
    // throws, members() is not called and the previous roster stays.
    suspend fun load() {
        if (repo == null) return
        error = null
        try {
            detail = repo.show(uuid)
            data = repo.members(uuid)
        } catch (e: Exception) {
            // A missing route switches to the "unavailable" notice. Any other failure becomes a
            // readable message.
            if (e.isProjRouteMissing()) notFound = true else error = store.errorText(e)
        }
        loading = false
    }

    /** Run a writing action, then re-pull so the roster is the server's truth. */
    fun act(okMsg: String, block: suspend (AppelOffreRepository) -> Unit) {
        // Does nothing without a session or while another write is still running.
        val r = repo ?: return
        if (working) return
        scope.launch {
            working = true; error = null; info = null
            // Reloads only after the write succeeds, so the list shows the server's roster. load()
            // catches its own errors, so okMsg is set once block returns.
            try { block(r); load(); info = okMsg } catch (e: Exception) {
                // If the write endpoint does not exist, a fixed notice is shown instead of the raw
                // error text.
                error = if (e.isProjRouteMissing()) "Cette action n'est pas encore disponible sur votre serveur KRM." else store.errorText(e)
            }
            working = false
        }
    }

    // Runs again when the session (through repo) or the uuid changes.
    LaunchedEffect(repo, uuid) { load() }

    // Each permission is false until the detail has loaded or when `can` is absent, so the actions
    // stay hidden until then.
    val can = detail?.can
    val canAdd = can?.membersAdd == true
    val canUpdate = can?.membersUpdate == true
    val canRemove = can?.membersRemove == true

    // Role choices: the server's list when it has one, otherwise the built-in fallback.
    val m = data
    // A server role with a null label shows its key, for example ("chef_projet", null) becomes
    // ("chef_projet", "chef_projet").
    val roleOptions = (m?.roles?.map { it.key to (it.label ?: it.key) }
        ?.takeIf { it.isNotEmpty() } ?: aoFallbackRoles())

    // Shows just "Équipe" until the detail gives a code, then "Équipe · <code>".
    KrmScaffold(title = "Équipe" + (detail?.code?.let { " · $it" } ?: ""), onBack = { nav.popBackStack() }, actions = {
        if (canAdd && !notFound) {
            IconButton(onClick = { showAdd = true }, enabled = !working) {
                Icon(Icons.Filled.PersonAdd, "Ajouter", tint = Orange.o500, modifier = Modifier.size(22.dp))
            }
        }
    }) {
        // The refresh indicator stays on until load() returns, whether it succeeded or failed.
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = {
            refreshing = true
            scope.launch { load(); refreshing = false }
        }, modifier = Modifier.fillMaxSize().padding(it)) {
            // The order of checks matters. An error hides the content only when no roster exists
            // yet. After a failed refresh the old roster stays and the message appears under it.
            when {
                loading -> KrmLoading()
                notFound -> KrmEmptyState(title = "Fonction indisponible", message = "Cette page n'est pas encore disponible sur votre serveur KRM.")
                error != null && m == null -> ErrorBlock(error) { scope.launch { load() } }
                // Reached during a retry after a failed first load: load() has just cleared the
                // error while the roster is still null.
                m == null -> KrmLoading()
                else -> {
                    val d = detail
                    // Falls back to the Soumis look while the detail is missing.
                    val look = d?.let { aoLook(it) } ?: AoLook.Soumis
                    // This branch is reached only once members() has assigned its value, so data
                    // is set here.
                    val roster = requireNotNull(m)
                    val team = roster.items.orEmpty()
                    // Takes the name from the manager object first, then from the flat managerName
                    // field.
                    val managerName = d?.manager?.name ?: d?.managerName
                    // The manager counts once, on top of the team items. For example, 3 items plus
                    // a non-blank manager name gives 4.
                    val totalMembers = team.size + (if (!managerName.isNullOrBlank()) 1 else 0)
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Identity reminder (code + status + title).
                        AoDetailHeader(look, uuid, d?.dateRemise, d?.budget, title = d?.name)

                        AoStatCard(columns = 2) {
                            AoStatCell("Membres", totalMembers.toString(), tone = BlueL)
                            // The amber tone flags a missing chef de projet.
                            AoStatCell("Chef de projet", if (managerName.isNullOrBlank()) "Non défini" else "Défini", tone = if (managerName.isNullOrBlank()) Color(0xFFFEF3C7) else OKL, index = 1)
                        }

                        // The count is fixed at 1 because this panel shows at most one person.
                        TeamRolePanel("Chef de projet", 1, null, { Icon(Icons.Filled.Person, null, Modifier.size(18.dp).padding(end = 3.dp)) }) {
                            if (managerName.isNullOrBlank()) KrmEmptyState("Aucun chef de projet", "Aucun membre avec le rôle chef_projet n'est défini pour cet appel d'offres.") else
                                AoTeamPerson(2, StyledInitials(managerName), managerName, "Chef de projet")
                        }
                        TeamRolePanel("Équipe", team.size, null, { Icon(Icons.Filled.Person, null, Modifier.size(18.dp).padding(end = 3.dp)) }) {
                            // The empty-state message tells users with add rights how to fill the
                            // team.
                            if (team.isEmpty()) KrmEmptyState("Aucun membre", if (canAdd) "Ajoutez un collaborateur — réservé aux administrateurs." else "L'équipe n'est pas encore constituée.") else
                                team.forEachIndexed { i, mem ->
                                    AoTeamPerson(10 + i, StyledInitials(mem.name),
                                        mem.name?.ifBlank { "Utilisateur #${mem.userId}" } ?: "Utilisateur #${mem.userId}",
                                        KrmDisplay.memberRoleLabel(mem.role, mem.roleLabel), trailing = {
                                            if (canUpdate || canRemove) {
                                                Box {
                                                    // Opens the menu for this row by storing the row's
                                                    // position, not its user id.
                                                    IconButton(onClick = { menuFor = i.toLong() }, enabled = !working) {
                                                        Icon(Icons.Filled.MoreVert, "Actions", tint = Orange.o600, modifier = Modifier.size(18.dp))
                                                    }
                                                    // Expanded only for the row whose index matches
                                                    // menuFor, so opening one menu closes any other.
                                                    DropdownMenu(expanded = menuFor == i.toLong(), onDismissRequest = { menuFor = null }) {
                                                        // Each role option becomes an item. Choosing one
                                                        // sends the member's current hourlyRate with the new
                                                        // role. Rows without a userId close the menu and do
                                                        // nothing else.
                                                        if (canUpdate) roleOptions.forEach { (key, lbl) ->
                                                            DropdownMenuItem(text = { Text(lbl, color = Gray.g800) }, onClick = { menuFor = null; mem.userId?.let { uid -> act("Rôle modifié.") { it.updateMember(uuid, uid, key, mem.hourlyRate) } } }, leadingIcon = { Icon(Icons.Filled.Person, null, tint = Gray.g700, modifier = Modifier.size(18.dp)) })
                                                        }
                                                        // Removal does not act directly here. It only sets
                                                        // confirmRemove so the dialog below asks first.
                                                        if (canRemove) DropdownMenuItem(text = { Text("Retirer de l'équipe", color = Gray.g800) }, onClick = { menuFor = null; confirmRemove = mem }, leadingIcon = { Icon(Icons.Filled.PersonRemove, null, tint = Danger, modifier = Modifier.size(18.dp)) })
                                                    }
                                                }
                                            }
                                        })
                                }
                        }
                        (info ?: error)?.let { msg -> Text(msg, color = if (info != null) Gray.g700 else Danger, style = KrmTheme.font(12), modifier = Modifier.padding(horizontal = 4.dp)) }
                    }
                }
            }
        }
    }

    if (showAdd) {
        // The exclusion set is computed from the roster as it is now, so members added later are
        // left out of suggestions only after the reload.
        val team = data
        // Exclude the people already on this appel d'offres (incl. the chef) from suggestions.
        val already = (team?.items ?: emptyList()).mapNotNull { mem -> mem.userId }.toSet() + listOfNotNull(team?.managerId)
        // Suggestions come from the user search, minus the `already` set. Each label uses the
        // name, then the email, then "Utilisateur #id". onPick only stores the user, which opens
        // the role dialog.
        ProjSearchSheet(title = "Ajouter un membre", placeholder = "Rechercher un utilisateur…", onDismiss = { showAdd = false },
            search = { term ->
                userRepo?.searchUsers(term)?.filter { suggestion -> suggestion.id !in already }?.map { KrmPickerItem(it.id, it.name ?: it.email ?: "Utilisateur #${it.id}", it.email) }.orEmpty()
            },
            onPick = { id, label -> pendingUser = id to label })
    }

    // The role is remembered per picked user id and starts as "member" for each new pick.
    pendingUser?.let { (id, label) ->
        var role by remember(id) { mutableStateOf("member") }
        // The confirm button copies the chosen role before clearing pendingUser, and act() then
        // sends the add with that role.
        AlertDialog(onDismissRequest = { pendingUser = null }, title = { Text(label, style = KrmTheme.font(15, FontWeight.Bold)) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Rôle dans l'appel d'offres", style = KrmTheme.captionFont, color = Gray.g500)
                // Offers the same role list as the row menus, one radio button per option.
                roleOptions.forEach { (key, lbl) -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selected = role == key, onClick = { role = key }); Text(lbl, style = KrmTheme.bodyFont, color = Gray.g900) } }
            } },
            confirmButton = { TextButton(onClick = { val r = role; pendingUser = null; act("Membre ajouté.") { it.addMember(uuid, id, r) } }) { Text("Ajouter", color = Orange.o500) } },
            dismissButton = { TextButton(onClick = { pendingUser = null }) { Text("Annuler", style = KrmTheme.font(14, FontWeight.SemiBold), color = Gray.g500) } })
    }

    // The removal call passes the row's `id`, while the role change above passes `userId`.
    confirmRemove?.let { member ->
        AlertDialog(onDismissRequest = { confirmRemove = null },
            title = { Text("Retirer ${member.name ?: "ce membre"} ?", style = KrmTheme.font(15, FontWeight.Bold)) },
            text = { Text("Il sera retiré de l'équipe de cet appel d'offres.", style = KrmTheme.bodyFont, color = Gray.g800) },
            confirmButton = { TextButton(onClick = { confirmRemove = null; act("Membre retiré.") { it.removeMember(uuid, member.id) } }) { Text("Retirer", color = Danger) } },
            dismissButton = { TextButton(onClick = { confirmRemove = null }) { Text("Annuler", style = KrmTheme.font(14, FontWeight.SemiBold), color = Gray.g500) } })
    }
}
