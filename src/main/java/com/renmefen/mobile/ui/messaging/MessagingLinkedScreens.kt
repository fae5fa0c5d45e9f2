/*
 * Compose screens for messaging that is tied to projects, affaires and appels d'offre, plus a
 * picker for the GED folder of a conversation. LinkedTag and LinkedBanner draw one linked entity,
 * in the primary colour for projects and the warning colour otherwise. LinkedEntitiesList loads
 * the entity lists through a MessagingRepository built from the LocalAuthStore session; tapping a
 * row asks the repository for that entity's conversation and passes it to onOpen.
 * LinkedEntitiesSheet puts that list in a bottom sheet. FolderChip shows the current folder, and
 * LinkedFolderPickerSheet reports a choice through onPick and then onDismiss, or creates a folder
 * through GedRepository and reloads the tree with onReload.
 */
package com.renmefen.mobile.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Construction
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import com.renmefen.mobile.data.LocalAuthStore
import com.renmefen.mobile.ui.components.KrmBadge
import com.renmefen.mobile.ui.components.KrmCountPill
import com.renmefen.mobile.ui.components.KrmDivider
import com.renmefen.mobile.ui.components.KrmModalBottomSheet
import com.renmefen.mobile.ui.components.KrmPinButton
import com.renmefen.mobile.ui.components.KrmSectionLabel
import com.renmefen.mobile.ui.components.KrmTextField
import com.renmefen.mobile.ui.ged.GedRepository
import com.renmefen.mobile.ui.ged.SheetHeader
import com.renmefen.mobile.ui.theme.KrmTheme
import com.renmefen.mobile.ui.theme.krmPrimary
import kotlinx.coroutines.launch

// ── Linked entities — chips & lists ─────────────────────────────────────────────────

fun linkedIcon(type: String?): ImageVector = when (type) {
    "project" -> Icons.Filled.Work
    "appel_offre" -> Icons.Filled.FactCheck
    else -> Icons.Filled.Construction
}

/**
 * Compact chip for a linked entity. The label is the code, then the name, then an empty string
 * when both are null, on one ellipsized line.
 */
@Composable
fun LinkedTag(linked: MsgLinked, modifier: Modifier = Modifier) {
    val color = if (linked.isProject) krmPrimary else KrmTheme.warning
    Row(
        modifier.clip(RoundedCornerShape(KrmTheme.radiusBadge)).background(color.copy(0.12f)).padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(linkedIcon(linked.type), linked.typeLabel, Modifier.size(12.dp), tint = color)
        Text(linked.code ?: linked.name.orEmpty(), color = color, style = KrmTheme.font(11, FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Full-width strip for a linked entity, tinted at 8% of the entity colour where LinkedTag uses
 * 12%.
 */
@Composable
fun LinkedBanner(linked: MsgLinked, modifier: Modifier = Modifier) {
    val color = if (linked.isProject) krmPrimary else KrmTheme.warning
    Row(
        modifier.fillMaxWidth().background(color.copy(0.08f)).padding(horizontal = KrmTheme.spacing, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(linkedIcon(linked.type), null, Modifier.size(16.dp), tint = color)
        Text(linked.badgeLabel, color = color, style = KrmTheme.font(12.5, FontWeight.SemiBold))
        // The name is added only when a code exists and the name is not blank. For example, code
        // "P-12" with name "Ecole" shows the badge label followed by "· Ecole", while a null code
        // shows the badge label alone. weight(1f) makes the name take the remaining width and
        // ellipsize there.
        if (!linked.name.isNullOrBlank() && linked.code != null) {
            Text("· ${linked.name}", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
    }
}

/** Liste des entités liées (projets / affaires / appels d'offre) → ouvre la conversation de l'entité. */
@Composable
fun LinkedEntitiesList(
    modifier: Modifier = Modifier, includeProjects: Boolean = true, includeAffaires: Boolean = false,
    onOpen: (MsgConversation) -> Unit,
) {
    val store = LocalAuthStore.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when the session changes, and null without a session. In that case neither the
    // load effect nor openLinked does anything.
    val repo = remember(store.session) { store.session?.let { MessagingRepository(it) } }
    var projects by remember { mutableStateOf<List<MsgLinkedItem>>(emptyList()) }
    var affaires by remember { mutableStateOf<List<MsgLinkedItem>>(emptyList()) }
    var appelsOffres by remember { mutableStateOf<List<MsgLinkedItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Uuid of the row whose conversation is being opened. It blocks a second open while one is
    // running, and it turns that row's icon into a spinner.
    var openingUuid by remember { mutableStateOf<String?>(null) }

    // Runs again whenever the repository or either include flag changes. Lists load one after
    // another, so an exception while loading projects or affaires skips the later assignments.
    // Those later lists then keep their previous values, and errorMsg holds the text from
    // store.errorText. loading is cleared after either outcome.
    LaunchedEffect(repo, includeProjects, includeAffaires) {
        val r = repo ?: return@LaunchedEffect
        loading = true; errorMsg = null
        try {
            projects = if (includeProjects) r.linked("projects") else emptyList()
            affaires = if (includeAffaires) r.linked("affaires") else emptyList()
            // Appels d'offre : uniquement si l'utilisateur possède la capacité ; un échec est ignoré.
            appelsOffres = if (includeAffaires && store.hasCapability("messaging.linked.appels_offres"))
                // This failure is turned into an empty list, so an error on appels d'offre never
                // sets errorMsg and never hides the lists already loaded.
                runCatching { r.linked("appels_offres") }.getOrDefault(emptyList()) else emptyList()
        } catch (e: Exception) { errorMsg = store.errorText(e) }
        loading = false
    }

    // Opens one entity at a time. It returns at once without a repository or while another open is
    // pending. On success onOpen gets the conversation returned by openLinked. On failure the
    // error text is shown. In both cases openingUuid is reset so rows become tappable again.
    fun openLinked(type: String, item: MsgLinkedItem) {
        val r = repo ?: return
        if (openingUuid != null) return
        scope.launch {
            openingUuid = item.uuid; errorMsg = null
            try { onOpen(r.openLinked(type, item.uuid)) } catch (e: Exception) { errorMsg = store.errorText(e) }
            openingUuid = null
        }
    }

    // Item order is error line, spinner, empty message, the three sections, then a bottom spacer.
    LazyColumn(modifier.fillMaxSize()) {
        errorMsg?.let { msg -> item {
            Text(msg, color = KrmTheme.danger, style = KrmTheme.captionFont, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = KrmTheme.spacing).padding(top = 6.dp))
        } }
        if (loading) item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = krmPrimary, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
        } }
        // The empty message appears only once loading is done with no error. Its text follows the
        // flags: both flags give the combined text, affaires alone gives the affaires text, and
        // any other case, including both flags false, gives the projects text.
        if (!loading && projects.isEmpty() && affaires.isEmpty() && appelsOffres.isEmpty() && errorMsg == null) {
            item { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                val emptyText = when {
                    includeProjects && includeAffaires -> "Aucun projet ni affaire rattaché à votre compte."
                    includeAffaires -> "Aucune affaire rattachée à votre compte."
                    else -> "Aucun projet rattaché à votre compte."
                }
                Text(emptyText, color = KrmTheme.Gray.textMuted,
                    style = KrmTheme.font(13, FontWeight.Medium))
            } }
        }

        if (projects.isNotEmpty()) { item { KrmSectionLabel("Mes projets (${projects.size})") }
            // Keys are prefixed per section ("p", "c", "a") so the same uuid in two sections does
            // not produce duplicate LazyColumn keys.
            items(projects, key = { "p" + it.uuid }) { LinkedRow(it, "project", openingUuid == it.uuid) { openLinked("project", it) } }
        }
        if (affaires.isNotEmpty()) { item { KrmSectionLabel("Mes affaires (${affaires.size})") }
            // Affaires are fetched with "affaires" but opened with the singular type "affaire".
            // linkedIcon maps that type to its fallback icon.
            items(affaires, key = { "c" + it.uuid }) { LinkedRow(it, "affaire", openingUuid == it.uuid) { openLinked("affaire", it) } }
        }
        if (appelsOffres.isNotEmpty()) { item { KrmSectionLabel("Mes appels d'offre (${appelsOffres.size})") }
            items(appelsOffres, key = { "a" + it.uuid }) { LinkedRow(it, "appel_offre", openingUuid == it.uuid) { openLinked("appel_offre", it) } }
        }
        // Trailing spacer sized to the navigation bar inset, so the last row can scroll above it.
        item { Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars).padding(bottom = 8.dp)) }
    }
}

/**
 * One entity row. The colour is primary only for "project", and the icon comes from linkedIcon, so
 * "affaire" falls back to the construction icon. While busy, a spinner replaces the icon, but the
 * row stays clickable; openLinked ignores those taps.
 */
@Composable
private fun LinkedRow(item: MsgLinkedItem, type: String, busy: Boolean, onClick: () -> Unit) {
    val color = if (type == "project") krmPrimary else KrmTheme.warning
    // A null unread count counts as 0. Any positive count makes the title bold and adds a count
    // pill.
    val unread = item.unreadCount ?: 0
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = KrmTheme.spacing, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(0.12f)),
            contentAlignment = Alignment.Center) {
            if (busy) CircularProgressIndicator(color = color, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            else Icon(linkedIcon(type), null, Modifier.size(20.dp), tint = color)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title falls back from name to code to a dash. When the name is null, the code
            // therefore appears both here and in the subtitle.
            Text(item.name ?: item.code ?: "—", color = KrmTheme.Gray.g900, style = KrmTheme.font(15, if (unread > 0) FontWeight.Bold else FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                item.code?.let { Text(it, color = KrmTheme.Gray.g500, style = KrmTheme.captionFont) }
                item.status?.let { KrmBadge(it) }
                // The relative time shows only when a conversation exists and has a last message
                // date. "Aucune conversation" shows when there is no conversation. An existing
                // conversation with no last message shows neither.
                if (item.conversationUuid != null && item.lastMessageAt != null) Text(relativeTime(item.lastMessageAt), color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
                else if (item.conversationUuid == null) Text("Aucune conversation", color = KrmTheme.Gray.textMuted, style = KrmTheme.captionFont)
            }
        }
        if (unread > 0) KrmCountPill(unread, krmPrimary)
        // Only project rows get a pin button, keyed by the entity uuid.
        if (type == "project") KrmPinButton("project", item.uuid, Modifier.size(36.dp), KrmTheme.Gray.g400, 20.dp)
        Icon(Icons.Filled.ChevronRight, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g300)
    }
    KrmDivider(indent = 68.dp)
}

/** Feuille « Mes projets & affaires » : ouvre la conversation liée puis se ferme. */
@Composable
fun LinkedEntitiesSheet(
    onDismiss: () -> Unit,
    includeProjects: Boolean = true, includeAffaires: Boolean = false,
    onOpen: (MsgConversation) -> Unit,
) {
    // The title follows the same flag rule as the list's empty message.
    val title = when {
        includeProjects && includeAffaires -> "Mes projets & affaires"
        includeAffaires -> "Mes affaires"; else -> "Mes projets"
    }
    // skipPartiallyExpanded opens the sheet fully, and the content takes 92% of the available
    // height.
    KrmModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = KrmTheme.pageBackground) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.92f).navigationBarsPadding()) {
            SheetHeader(title, onDismiss)
            // onOpen is wrapped so the sheet is dismissed before the conversation is forwarded to
            // the caller.
            LinkedEntitiesList(includeProjects = includeProjects, includeAffaires = includeAffaires,
                modifier = Modifier.fillMaxSize(), onOpen = { conv -> onDismiss(); onOpen(conv) })
        }
    }
}

// ── Sélecteur de dossier de conversation ────────────────────────────────────────────

/** Chip « Dossier » : affiche le dossier courant et ouvre le sélecteur au clic. */
@Composable
fun FolderChip(label: String, loading: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val color = krmPrimary
    Row(
        modifier.clip(CircleShape).background(color.copy(0.10f)).clickable(onClick = onClick)
            .padding(start = 10.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(Icons.Filled.FolderOpen, null, Modifier.size(15.dp), tint = color)
        Text("Dossier : ", color = KrmTheme.Gray.g600, style = KrmTheme.captionFont)
        Text(label, color = color, style = KrmTheme.font(12.5, FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (loading) {
            CircularProgressIndicator(color = color, strokeWidth = 1.5.dp, modifier = Modifier.size(12.dp))
        } else {
            Icon(Icons.Filled.ArrowDropDown, "Choisir le dossier", Modifier.size(18.dp), tint = color)
        }
    }
}

/**
 * Feuille pour choisir le dossier GED de la conversation, avec création d'un nouveau dossier.
 */
@Composable
fun LinkedFolderPickerSheet(
    folders: MsgFolders, selectedId: Long?,
    onDismiss: () -> Unit, onPick: (MsgFolder?) -> Unit,
    /** Rechargement de l'arbre après création d'un dossier. */
    onReload: suspend () -> MsgFolders?,
) {
    val store = LocalAuthStore.current
    val color = krmPrimary
    val scope = rememberCoroutineScope()
    // GedRepository is used only to create folders, and it is null without a session. In that case
    // createFolder does nothing.
    val gedRepo = remember(store.session) { store.session?.let { GedRepository(it) } }
    // Arbre local, rechargé après la création d'un dossier.
    var data by remember { mutableStateOf(folders) }
    var creating by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // data is remembered without a key, so a new folders argument after the first composition does
    // not replace it; only a successful onReload does. all and messagerie are read again from data
    // on each recomposition.
    val all = data.folders.orEmpty()
    val messagerie = data.messagerieFolder
    // Le nouveau dossier est rangé dans le dossier sélectionné, sinon à la racine de l'arbre.
    fun createFolder() {
        val repo = gedRepo ?: return
        // The new folder goes under the selected folder only if that id is in all, and otherwise
        // under rootId. For example, when the selected id belongs only to the messagerie folder
        // and is absent from all, the folder is created at the root. With neither a match nor a
        // root, nothing is created and no error is shown.
        val parent = all.firstOrNull { it.id == selectedId }?.id ?: data.rootId ?: return
        scope.launch {
            busy = true; errorMsg = null
            try {
                // The name is trimmed before sending. The dialog only enables this when the
                // untrimmed name is not blank.
                val created = repo.createFolder(newName.trim(), parent, "all")
                // A null reload result keeps the previous tree, so the new folder may be missing
                // from the list.
                onReload()?.let { data = it }
                creating = false; newName = ""
                // Picks the created folder from the reloaded tree when it is there. Otherwise it
                // builds a MsgFolder from the creation result, with null as the fourth argument.
                // On failure the dialog stays open and the error text appears in the sheet behind
                // it.
                onPick(data.folders.orEmpty().firstOrNull { it.id == created.id }
                    ?: MsgFolder(created.id, created.name, created.color, null, created.parentId))
                onDismiss()
            } catch (e: Exception) { errorMsg = store.errorText(e) }
            busy = false
        }
    }
    KrmModalBottomSheet(onDismissRequest = onDismiss, containerColor = KrmTheme.cardBackground) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            SheetHeader("Dossier de la conversation", onDismiss)

            errorMsg?.let { Text(it, color = KrmTheme.danger, style = KrmTheme.captionFont, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp)) }

            // weight with fill = false lets the list shrink to its content while capping its
            // height, so the create button below stays on screen.
            LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
                item {
                    // "Sans dossier" picks null and is highlighted when selectedId is null.
                    Row(Modifier.fillMaxWidth().clickable { onPick(null); onDismiss() }
                        .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(Icons.Filled.FolderOpen, null, Modifier.size(18.dp), tint = KrmTheme.Gray.g400)
                        Text("Sans dossier", color = if (selectedId == null) color else KrmTheme.Gray.g900,
                            style = KrmTheme.font(15, if (selectedId == null) FontWeight.SemiBold else FontWeight.Normal))
                    }
                }
                // The messagerie folder comes first. distinctBy keeps the first item for each id,
                // so that folder is not listed again when all also contains it.
                items((listOfNotNull(messagerie) + all).distinctBy { it.id }) { f ->
                    val selected = f.id == selectedId
                    Row(Modifier.fillMaxWidth().clickable { onPick(f); onDismiss() }
                        .padding(horizontal = KrmTheme.spacing, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(Icons.Filled.FolderOpen, null, Modifier.size(18.dp), tint = if (selected) color else KrmTheme.Gray.g500)
                        Text(f.name, color = if (selected) color else KrmTheme.Gray.g900,
                            style = KrmTheme.font(15, if (selected) FontWeight.SemiBold else FontWeight.Normal),
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Opens the creation dialog with an empty name. It is disabled while a creation is
            // running.
            TextButton(onClick = { newName = ""; creating = true }, enabled = !busy, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)) {
                Icon(Icons.Filled.FolderOpen, null, Modifier.size(16.dp), tint = color)
                Text("Créer un dossier", color = color, modifier = Modifier.padding(start = 6.dp))
            }
        }
    }
    if (creating) {
        // Outside taps and Annuler cannot close the dialog while a creation is in flight, so the
        // result is not lost. Créer is enabled only for a non-blank name.
        AlertDialog(onDismissRequest = { if (!busy) creating = false },
            confirmButton = {
                TextButton(onClick = { createFolder() }, enabled = newName.isNotBlank() && !busy) {
                    if (busy) CircularProgressIndicator(color = color, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    else Text("Créer", color = color, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = { TextButton(onClick = { creating = false }, enabled = !busy) { Text("Annuler") } },
            title = { Text("Nouveau dossier") },
            text = { KrmTextField("Nom du dossier", newName, { newName = it }, placeholder = "Ex. Photos avant travaux",
                capitalization = KeyboardCapitalization.Sentences) },
            containerColor = KrmTheme.cardBackground)
    }
}
